package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;

/**
 * Stand-in of the platform's form page: its show parameter and definition, the field values of its
 * data model, the actions gathered for the client, and its controller.
 */
public class FormView implements IFormView {
    protected final FormShowParameter showParameter;
    protected final FormConfig formConfig;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<Object> actions = new ArrayList<>();
    private final IFormController controller;

    public FormView(FormShowParameter showParameter, FormConfig formConfig) {
        this.showParameter = showParameter;
        this.formConfig = formConfig;
        this.controller = createController();
    }

    protected IFormController createController() {
        return new FormController(this);
    }

    public String getPageId() { return showParameter.getPageId(); }

    public String getEntityId() { return formConfig.getEntityTypeId(); }

    public FormConfig getFormConfig() { return formConfig; }

    public FormShowParameter getFormShowParameter() { return showParameter; }

    public void cacheFormShowParameter() {
        SessionManager.getCurrent().cacheFormShowParameter(getPageId(), showParameter);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(controller) ? (T) controller : null;
    }

    /** The control of the key in the page's control tree, or null. */
    public Control getControl(String key) {
        FormRoot root = FormMetadataCache.getRootControl(showParameter.getFormId());
        return root == null ? null : find(root, key);
    }

    private static Control find(Control c, String key) {
        if (key != null && key.equals(c.getKey())) {
            return c;
        }
        if (c instanceof Container) {
            for (Control item : ((Container) c).getItems()) {
                Control found = find(item, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Object getValue(String fieldKey) { return values.get(fieldKey); }

    public void setValue(String fieldKey, Object value) { values.put(fieldKey, value); }

    public Map<String, Object> getValues() { return values; }

    public void addAction(String actionName, Object param) {
        Map<String, Object> action = new HashMap<>();
        action.put("a", actionName);
        List<Object> p = new ArrayList<>(1);
        p.add(param);
        action.put("p", p);
        actions.add(action);
    }

    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }

    /** Closes the page: it leaves the session. */
    public void close() {
        SessionManager.getCurrent().removeView(getPageId());
    }
}
