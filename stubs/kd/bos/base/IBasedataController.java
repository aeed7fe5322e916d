package kd.bos.base;

import kd.bos.form.field.events.AddFuzzySearchEvent;

/** Stand-in of the platform's basedata controller plug-in interface. */
public interface IBasedataController {
    void addFuzzySearchField(AddFuzzySearchEvent e);
}
