package kd.bos.mvc.list;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;

/** Stand-in of the platform's list page: lists the bills of its bill form, through its ListController. */
public class ListView extends FormView implements IListView {
    public ListView(FormShowParameter showParameter, FormConfig formConfig) {
        super(showParameter, formConfig);
    }

    @Override
    protected IFormController createController() {
        return new ListController(this);
    }

    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    /** The entity of the listed bill. */
    @Override
    public String getEntityId() {
        FormConfig bill = FormMetadataCache.getFormConfig(getBillFormId());
        return bill == null ? null : bill.getEntityTypeId();
    }
}
