package kd.bos.form.upgrade;

import kd.bos.service.upgrade.UpgradeResult;

/**
 * Stand-in of the platform's upgrade plug-in: a class named by a deploy script, called before and
 * after the script runs.
 */
public interface IUpgradePlugin {
    default UpgradeResult beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFile) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSql(String ver, String iteration, String dbKey, String sqlFile) {
        return new UpgradeResult();
    }

    default String getClassQualifiedName() {
        return getClass().getName();
    }
}
