package kd.bos.mvc.bill;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** Stand-in of the platform's mobile bill page. */
public class MobileBillView extends FormView {
    public MobileBillView(FormShowParameter showParameter, FormConfig formConfig) {
        super(showParameter, formConfig);
    }
}
