package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMetaL;

/** Stand-in of the platform's language row of an entity's design metadata (T_META_ENTITYDESIGN_L). */
@DataEntityTypeAttribute(name = "DesignEntityMetaL", tableName = "T_META_ENTITYDESIGN_L", dbRouteKey = "sys.meta")
public class DesignEntityMetaL extends DesignMetaL {
}
