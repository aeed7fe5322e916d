package kd.bos.form.control;

import kd.bos.form.container.Container;

/** Stand-in of the platform's entry grid: the columns (field controls) of an entry. */
public class EntryGrid extends Container {
    private String entryKey;

    public String getEntryKey() { return entryKey; }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }
}
