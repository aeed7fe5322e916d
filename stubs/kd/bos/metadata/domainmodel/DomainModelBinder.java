/*
 * Binds a fixed list of designer metadata classes for dcxml and keeps the given domain model type,
 * which may be null.
 */
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.Operation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.spread.SpreadAp;
import kd.bos.metadata.print.control.BaseControl;

/** Stand-in of the platform's binder of a domain model: binds the designer metadata classes for dcxml. */
public class DomainModelBinder extends DcBinder {
    private final DomainModelType domainModelType;

    public DomainModelBinder() {
        this(null);
    }

    public DomainModelBinder(DomainModelType type) {
        super(FormMetadata.class, ControlAp.class, SpreadAp.class, Plugin.class, EntityMetadata.class,
                EntityItem.class, Operation.class, PrintMetadata.class, BaseControl.class);
        this.domainModelType = type;
    }

    public DomainModelType getDomainModelType() {
        return domainModelType;
    }
}
