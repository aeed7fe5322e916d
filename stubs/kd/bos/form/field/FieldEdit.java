package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in of the platform's field editor: the field it edits. */
public class FieldEdit extends Control {
    private String fieldKey;

    public String getFieldKey() { return fieldKey == null ? getKey() : fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
}
