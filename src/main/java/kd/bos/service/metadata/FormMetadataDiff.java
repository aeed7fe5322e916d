/*
 * Builds a readable change description while metadata comparison callbacks walk a form or print
 * metadata tree. beginEditElement writes a heading for forms, print metadata and controls, and
 * raises the inherited margin by 4. endEditElement lowers it by 4, so the two calls must come in
 * matched pairs. Property edits, resets, nulling, control removals and plugin disabling are
 * recorded through addMetadataDiff with a change type and a flag. Key edits, removals and plugin
 * disabling also clear the inherited compatibility flag. add and clear record nothing.
 */
package kd.bos.service.metadata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.args.EditElementArgs;
import kd.bos.dataentity.serialization.args.EditPropertyArgs;
import kd.bos.dataentity.serialization.args.RemoveElementArgs;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.print.control.BaseControl;

public class FormMetadataDiff extends AbstractMetadataDiff {

    /**
     * Resource project used for every localized string loaded in this class.
     */
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String FORM_METADATA_DIFF_3 = "FormMetadataDiff_3";

    @Override
    public void add(EditPropertyArgs e) {
    }

    @Override
    public void beginEditElement(EditElementArgs e) {
        // Each of the four element types gets its own heading. An element of any other type writes
        // nothing but still raises the margin.
        if (e.getBaseEntity() instanceof FormMetadata) {
            FormMetadata fm = (FormMetadata) e.getBaseEntity();
            e.getDesc().append(getSpaces());
            // A form whose model type is MobileBillFormModel gets an extra prefix. If the form
            // name is null, only the indent and that prefix are written, with no line break.
            if (null != fm.getModelType() && fm.getModelType().equals("MobileBillFormModel")) {
                e.getDesc().append(ResManager.loadKDString("移动端元数据", "FormMetadataDiff_0", BOS_MSERVICE_FORM));
            }
            if (null != fm.getName()) {
                e.getDesc()
                        .append(fm.getName().toString())
                        .append(ResManager.loadKDString("变更明细:", "FormMetadataDiff_1", BOS_MSERVICE_FORM))
                        .append("\r\n");
            }
        } else if (e.getBaseEntity() instanceof PrintMetadata) {
            PrintMetadata pm = (PrintMetadata) e.getBaseEntity();
            e.getDesc().append(getSpaces());
            if (null != pm.getName()) {
                e.getDesc()
                        .append(pm.getName().toString())
                        .append(ResManager.loadKDString("变更明细:", "FormMetadataDiff_1", BOS_MSERVICE_FORM))
                        .append("\r\n");
            }
        } else if (e.getBaseEntity() instanceof ControlAp) {
            // Layout controls and print controls are both shown as name(key), followed by the
            // control-property change label.
            String name = ((ControlAp) e.getBaseEntity()).getName().toString();
            String key = ((ControlAp) e.getBaseEntity()).getKey();
            e.getDesc().append(getSpaces()).append(name).append("(").append(key).append(")")
                    .append(ResManager.loadKDString("控件属性变更明细:", "FormMetadataDiff_2", BOS_MSERVICE_FORM))
                    .append("\r\n");
        } else if (e.getBaseEntity() instanceof BaseControl) {
            String name = ((BaseControl) e.getBaseEntity()).getName().toString();
            String key = ((BaseControl) e.getBaseEntity()).getKey();
            e.getDesc().append(getSpaces()).append(name).append("(").append(key).append(")")
                    .append(ResManager.loadKDString("控件属性变更明细:", "FormMetadataDiff_2", BOS_MSERVICE_FORM))
                    .append("\r\n");
        }
        // This runs for every element and is matched by the decrement in endEditElement, so margin
        // tracks nesting depth in steps of 4.
        margin += 4;
    }

    @Override
    public void clear(EditPropertyArgs e) {
    }

    @Override
    public void editProperty(EditPropertyArgs e) {
        // Only property edits on layout controls, print controls and plugins are described; edits
        // on other elements are ignored.
        if (e.getBaseEntity() instanceof ControlAp || e.getBaseEntity() instanceof BaseControl) {
            String propertyname = e.getProperty().getName();
            // A change to the key property is matched case-insensitively. It is recorded as
            // key_modify with flag false and marks the result incompatible. Any other property is
            // recorded as property_modify with flag true, and compatibility is left unchanged.
            if (propertyname.equalsIgnoreCase("key")) {
                addMetadataDiff(propertyname, "key_modify", false);
                compatibility = false;
            } else {
                addMetadataDiff(propertyname, "property_modify", true);
            }
            e.getDesc().append(getSpaces())
                    .append(ResManager.loadKDString("属性:", FORM_METADATA_DIFF_3, BOS_MSERVICE_FORM))
                    .append(propertyname)
                    .append(ResManager.loadKDString("被修改", "FormMetadataDiff_4", BOS_MSERVICE_FORM))
                    .append("\r\n");
        } else if (e.getBaseEntity() instanceof Plugin) {
            String name = e.getProperty().getName();
            String pluginClassName = ((Plugin) e.getBaseEntity()).getClassName();
            String pro = "Enabled";
            String enable = "false";
            // Only the Enabled property with the text false counts. Enabling a plugin, or editing
            // any other plugin property, adds nothing.
            if (pro.equals(name)) {
                // The new value is compared as element text, so the check is on the string false
                // and not on a boolean.
                String value = e.getElement().getText();
                if (enable.equals(value)) {
                    addMetadataDiff(name, "plugin_enable", false);
                    compatibility = false;
                    e.getDesc()
                            .append(getSpaces())
                            .append(pluginClassName)
                            .append(ResManager.loadKDString("被禁用", "FormMetadataDiff_9", BOS_MSERVICE_FORM))
                            .append("\r\n");
                }
            }
        }
    }

    @Override
    public void endEditElement(EditElementArgs e) {
        // Undoes the increase from beginEditElement. Calls must stay paired to keep margin at its
        // starting value.
        margin -= 4;
    }

    @Override
    public void remove(RemoveElementArgs e) {
        // Removing a layout control or a print control is recorded as ctrl_remove under the
        // control's name and marks the result incompatible. Removing any other kind of element is
        // ignored.
        if (e.getRemoveEntity() instanceof ControlAp) {
            String ctrlname = ((ControlAp) e.getRemoveEntity()).getName().toString();
            String ctrlkey = ((ControlAp) e.getRemoveEntity()).getKey();
            addMetadataDiff(ctrlname, "ctrl_remove", false);
            e.getDesc()
                    .append(getSpaces())
                    .append(ResManager.loadKDString("控件:", "FormMetadataDiff_5", BOS_MSERVICE_FORM))
                    .append(ctrlname)
                    .append("(")
                    .append(ctrlkey)
                    .append(")")
                    .append(ResManager.loadKDString("被删除", "FormMetadataDiff_6", BOS_MSERVICE_FORM))
                    .append("\r\n");
            compatibility = false;
        } else if (e.getRemoveEntity() instanceof BaseControl) {
            String name = ((BaseControl) e.getRemoveEntity()).getName().toString();
            String key = ((BaseControl) e.getRemoveEntity()).getKey();
            addMetadataDiff(name, "ctrl_remove", false);
            e.getDesc()
                    .append(getSpaces())
                    .append(ResManager.loadKDString("控件:", "FormMetadataDiff_5", BOS_MSERVICE_FORM))
                    .append(name)
                    .append("(")
                    .append(key)
                    .append(")")
                    .append(ResManager.loadKDString("被删除", "FormMetadataDiff_6", BOS_MSERVICE_FORM))
                    .append("\r\n");
            compatibility = false;
        }
    }

    @Override
    public void resetProperty(EditPropertyArgs e) {
        // Unlike editProperty, resets are recorded for every element type, and they leave
        // compatibility unchanged.
        String propertyname = e.getProperty().getName();
        addMetadataDiff(propertyname, "property_reset", true);
        e.getDesc()
                .append(getSpaces())
                .append(ResManager.loadKDString("属性:", FORM_METADATA_DIFF_3, BOS_MSERVICE_FORM))
                .append(propertyname)
                .append(ResManager.loadKDString("被重置", "FormMetadataDiff_7", BOS_MSERVICE_FORM))
                .append("\r\n");
    }

    @Override
    public void setNullProperty(EditPropertyArgs e) {
        // Handled like a reset but recorded as property_setnull; this also applies to every
        // element type and does not touch compatibility.
        String propertyname = e.getProperty().getName();
        addMetadataDiff(propertyname, "property_setnull", true);
        e.getDesc()
                .append(getSpaces())
                .append(ResManager.loadKDString("属性:", FORM_METADATA_DIFF_3, BOS_MSERVICE_FORM))
                .append(propertyname)
                .append(ResManager.loadKDString("被置空", "FormMetadataDiff_8", BOS_MSERVICE_FORM))
                .append("\r\n");
    }
}
