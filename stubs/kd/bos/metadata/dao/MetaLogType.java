package kd.bos.metadata.dao;

/** Stand-in of the platform's metadata change-log operation types (FOPERATETYPE). */
public enum MetaLogType {
    Save(1), Deploy(2), Delete(3), BizObjExtSave(4), BizObjExtDeploy(5), DataModel(6), Botp(7), ScheduleDeploy(8), App(9);

    private final int value;

    MetaLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
