package kd.bos.metadata.dao;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;

/** Stand-in of the platform's hooks of the metadata writer: tidies the metadata and completes its design row. */
public class MetadataWriterPlugIn {

    /** Items that name the root (the metadata's id) as parent hang at the top level (blank parent). */
    public void clearRootChildenParentId(AbstractMetadata metadata) {
        String rootId = metadata.getId();
        if (rootId == null) {
            return;
        }
        if (metadata instanceof FormMetadata) {
            for (ControlAp ap : ((FormMetadata) metadata).getItems()) {
                if (rootId.equals(ap.getParentId())) {
                    ap.setParentId(null);
                }
            }
        } else if (metadata instanceof EntityMetadata) {
            for (EntityItem item : ((EntityMetadata) metadata).getItems()) {
                if (rootId.equals(item.getParentId())) {
                    item.setParentId(null);
                }
            }
        }
    }

    /**
     * Completes the design row from the metadata (parent, development type, form's entity) and from
     * the stored row (master, app, ISV, version) where the metadata does not say.
     */
    public void setDesignMeta(AbstractMetadata metadata, DesignMeta designMeta) {
        designMeta.setParentId(metadata.getParentId());
        designMeta.setDevType(metadata.getDevType());
        if (designMeta instanceof DesignFormMeta && metadata instanceof FormMetadata) {
            ((DesignFormMeta) designMeta).setEntityId(((FormMetadata) metadata).getEntityId());
        }
        DesignMeta stored = (DesignMeta) BusinessDataReader.read(designMeta.getId(), OrmUtils.getDataEntityType(designMeta.getClass()), false);
        if (stored != null) {
            designMeta.setMasterId(stored.getMasterId());
            designMeta.setIsv(stored.getIsv());
            designMeta.setVersion(stored.getVersion());
            if (designMeta.getBizappId() == null) {
                designMeta.setBizappId(stored.getBizappId());
            }
            if (designMeta.getModelType() == null) {
                designMeta.setModelType(stored.getModelType());
            }
        }
        if (designMeta.getMasterId() == null) {
            designMeta.setMasterId(designMeta.getId());
        }
    }
}
