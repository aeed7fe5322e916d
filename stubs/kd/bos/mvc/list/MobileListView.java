package kd.bos.mvc.list;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

/** Stand-in of the platform's mobile list page. */
public class MobileListView extends ListView {
    public MobileListView(FormShowParameter showParameter, FormConfig formConfig) {
        super(showParameter, formConfig);
    }
}
