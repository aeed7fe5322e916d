package kd.bos.base;

import kd.bos.form.field.events.AddFuzzySearchEvent;

/**
 * Stand-in of an application's basedata controller plug-in: adds the fuzzy-search fields its
 * definition gives (the argument after ":" in the entity's "controller=" entry, fields separated by "|").
 */
public class FieldsBasedataController implements IBasedataController {
    private final String[] fields;

    public FieldsBasedataController(String fields) {
        this.fields = fields.split("\\|");
    }

    @Override
    public void addFuzzySearchField(AddFuzzySearchEvent e) {
        for (String field : fields) {
            if (!field.trim().isEmpty()) {
                e.addFuzzySearchField(field.trim());
            }
        }
    }
}
