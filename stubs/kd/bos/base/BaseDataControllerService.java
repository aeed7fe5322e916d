package kd.bos.base;

import kd.bos.form.field.events.AddFuzzySearchEvent;

/** Stand-in of the platform's basedata controller service interface. */
public interface BaseDataControllerService {
    AddFuzzySearchEvent addFuzzySearchField(String entityNumber);
}
