package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * Stand-in of the platform's form controller. Runs on the page: "updateValue" of a field control
 * (the value converted to the field's type in the page's entity), "click" of a button (its
 * operation: "save" writes the page's values as a row of the entity's table), "treeMenuClick"
 * (opens the form of the menu item). Any other control or method fails.
 */
public class FormController implements IFormController {
    protected final FormView view;

    public FormController(FormView view) {
        this.view = view;
    }

    public void invokeAction(String key, String methodName, Object[] args) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new KDException(BosErrorCode.methodInvocation,
                    String.format("form %s has no control %s", view.getFormShowParameter().getFormId(), key));
        }
        Object arg = args != null && args.length > 0 ? args[0] : null;
        if (control instanceof FieldEdit && ("updateValue".equals(methodName) || "setValue".equals(methodName))) {
            String field = ((FieldEdit) control).getFieldKey();
            Object value = convert(field, arg);
            view.setValue(field, value);
            update(key, value);
        } else if (control instanceof Button && ("click".equals(methodName) || "itemClick".equals(methodName))) {
            doOperation(((Button) control).getOperationKey());
        } else if ("treeMenuClick".equals(methodName)) {
            FormConfig menu = FormMetadataCache.getFormConfig(arg == null ? null : String.valueOf(arg));
            if (menu == null) {
                throw new KDBizException(new ErrorCode("bos.form.menuNotFound", "menu form %s does not exist"), arg);
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("formId", menu.getFormId());
            p.put("caption", menu.getCaption());
            view.addAction("showForm", p);
        } else {
            throw new KDException(BosErrorCode.methodInvocation, String.format("control %s has no method %s", key, methodName));
        }
    }

    protected MainEntityType entityType() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(view.getEntityId());
        if (type == null) {
            throw new KDException(BosErrorCode.metaNotFound, String.format("entity %s of page %s is not defined",
                    view.getEntityId(), view.getPageId()));
        }
        return type;
    }

    private Object convert(String field, Object value) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(view.getEntityId());
        IDataEntityProperty p = type == null ? null : type.findProperty(field);
        if (p == null || value == null) {
            return value;
        }
        Class<?> t = p.getPropertyType();
        try {
            if (t == BigDecimal.class) {
                return new BigDecimal(String.valueOf(value));
            } else if (t == Integer.class) {
                return Integer.valueOf(String.valueOf(value));
            } else if (t == Long.class) {
                return Long.valueOf(String.valueOf(value));
            }
        } catch (NumberFormatException e) {
            throw new KDBizException(new ErrorCode("bos.form.notNumber", "\"%s\" is not a number, field %s takes numbers"), value, field);
        }
        return t == String.class ? String.valueOf(value) : value;
    }

    /**
     * Unlike the platform's save operation, which runs the operation's validators and plug-ins,
     * this writes the page's values straight to the entity's table. A page with no primary-key
     * value gets a new id from DB.genGlobalLongId and an insert. Otherwise the simple, non-ignored
     * properties that the page holds are updated.
     */
    private void doOperation(String operationKey) {
        if (!"save".equals(operationKey)) {
            throw new KDException(BosErrorCode.methodInvocation, String.format("operation %s is not supported", operationKey));
        }
        MainEntityType type = entityType();
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ISimpleProperty && !((ISimpleProperty) p).isPrimaryKey() && !p.isDbIgnore()
                    && view.getValues().containsKey(p.getName())) {
                columns.add(p.getAlias());
                params.add(view.getValue(p.getName()));
            }
        }
        String pk = type.getPrimaryKey().getAlias();
        Object id = view.getValue(type.getPrimaryKey().getName());
        if (id == null) {
            id = DB.genGlobalLongId();
            columns.add(pk);
            params.add(id);
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                marks.append(i == 0 ? "?" : ", ?");
            }
            DB.execute(DBRoute.of(type.getDBRouteKey()), "insert into " + type.getAlias() + " (" + String.join(", ", columns)
                    + ") values (" + marks + ")", params.toArray());
            view.setValue(type.getPrimaryKey().getName(), id);
        } else if (!columns.isEmpty()) {
            params.add(id);
            DB.execute(DBRoute.of(type.getDBRouteKey()), "update " + type.getAlias() + " set " + String.join(" = ?, ", columns)
                    + " = ? where " + pk + " = ?", params.toArray());
        }
        update(type.getPrimaryKey().getName(), id);
    }

    private void update(String key, Object value) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("k", key);
        p.put("v", value);
        view.addAction("u", p);
    }
}
