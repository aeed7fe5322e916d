package kd.bos.dataentity.serialization;

import kd.bos.dataentity.serialization.args.EditElementArgs;
import kd.bos.dataentity.serialization.args.EditPropertyArgs;
import kd.bos.dataentity.serialization.args.RemoveElementArgs;

/**
 * Stand-in of the platform's listener of a diff being applied by DcxmlSerializer: told of each
 * element edited, property changed, item added or removed; the description it writes is getDesc().
 */
public interface DcxmlDiffListener {
    StringBuilder getDesc();

    void beginEditElement(EditElementArgs e);

    void endEditElement(EditElementArgs e);

    void editProperty(EditPropertyArgs e);

    void resetProperty(EditPropertyArgs e);

    void setNullProperty(EditPropertyArgs e);

    void add(EditPropertyArgs e);

    void clear(EditPropertyArgs e);

    void remove(RemoveElementArgs e);
}
