package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** Stand-in of the platform's container control: child controls. */
public class Container extends Control {
    private List<Control> items = new ArrayList<>();

    public List<Control> getItems() { return items; }
    public void setItems(List<Control> items) { this.items = items; }
}
