package kd.bos.list;

import kd.bos.form.control.Control;

/** Stand-in of the platform's list column: the (dotted) field it lists. */
public class AbstractListColumn extends Control {
    private String listFieldKey;

    public String getListFieldKey() { return listFieldKey == null ? getKey() : listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
}
