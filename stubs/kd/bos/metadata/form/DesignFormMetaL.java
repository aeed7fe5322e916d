package kd.bos.metadata.form;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMetaL;

/** Stand-in of the platform's language row of a form's design metadata (T_META_FORMDESIGN_L). */
@DataEntityTypeAttribute(name = "DesignFormMetaL", tableName = "T_META_FORMDESIGN_L", dbRouteKey = "sys.meta")
public class DesignFormMetaL extends DesignMetaL {
}
