package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMeta;

/** Stand-in of the platform's entity design row (T_META_ENTITYDESIGN): the entity's XML. */
@DataEntityTypeAttribute(name = "DesignEntityMeta", tableName = "T_META_ENTITYDESIGN", dbRouteKey = "sys.meta")
public class DesignEntityMeta extends DesignMeta {
}
