package kd.bos.list;

import kd.bos.form.IFormView;

/** Stand-in of the platform's list page view. */
public interface IListView extends IFormView {
    String getBillFormId();
}
