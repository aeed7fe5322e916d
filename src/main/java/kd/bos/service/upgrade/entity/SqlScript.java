/*
 * Holds one script entry of a deploy package as plain fields that callers set and read through
 * accessors: name and file path, file type, database key, SQL dialect, statement separator, error
 * level and an upgrade plugin. No field has an initializer, so every one stays null until its
 * setter is called.
 */
package kd.bos.service.upgrade.entity;

import kd.bos.form.upgrade.IUpgradePlugin;

/**
 * 部署包中的一个脚本文件：路径、执行的库（路由或 all）、sql 类型、分隔符、错误级别及升级插件
 */
public class SqlScript {

    private String name;

    private String filePath;

    /**
     * sql 或 xml
     */
    private String fileType;

    private String dbKey;

    /**
     * KSQL 或数据库类型（如 SQLServer、Oracle）
     */
    private String sqlType;

    /**
     * Text that splits the file into statements; nothing in this class checks that it is set.
     */
    private String separator;

    /**
     * error 时执行出错终止部署
     */
    private String errorLevel;

    /**
     * Upgrade plugin attached to the script; it stays null unless setPlugin is called.
     */
    private IUpgradePlugin plugin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public IUpgradePlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(IUpgradePlugin plugin) {
        this.plugin = plugin;
    }
}
