package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's event in which basedata controllers add their fuzzy-search fields. */
public class AddFuzzySearchEvent {
    private List<String> fuzzySearchFields = new ArrayList<>();

    public List<String> getFuzzySearchFields() {
        return fuzzySearchFields;
    }

    public void setFuzzySearchFields(List<String> fuzzySearchFields) {
        this.fuzzySearchFields = fuzzySearchFields;
    }

    /** Adds a field once. */
    public void addFuzzySearchField(String field) {
        if (!fuzzySearchFields.contains(field)) {
            fuzzySearchFields.add(field);
        }
    }
}
