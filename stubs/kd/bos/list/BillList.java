package kd.bos.list;

import kd.bos.form.container.Container;

/** Stand-in of the platform's bill list control: the list's columns. */
public class BillList extends Container {
}
