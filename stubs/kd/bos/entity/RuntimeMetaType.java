package kd.bos.entity;

/**
 * Stand-in of the platform's runtime metadata types: the FTYPE of the runtime rows in T_META_FORM /
 * T_META_ENTITY and the type part of the metadata cache keys.
 */
public enum RuntimeMetaType {
    Form(1), Config(2), Client(3), List(4), MobList(5), Version(6), Operate(7), NetCtrlOperate(8),
    PrincipalRelation(9), PermissionItems(10), Entity(11), TableDefine(12), BaseDataFieldFilter(13),
    FormPluginScript(14), BilltypeCtlInfo(15), lockFields(16), App(17), AppMenu(18), DynPlugin(19);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static RuntimeMetaType valueOf(int value) {
        for (RuntimeMetaType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown runtime metadata type " + value);
    }
}
