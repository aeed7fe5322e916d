/*
 * Carries the outcome of an upgrade plugin's pre- or post-processing of a script. It holds a
 * success flag that starts true, a log text that starts empty, an error text and an error level,
 * all read and written through plain accessors. The two-argument constructor sets only the flag
 * and the log.
 */
package kd.bos.service.upgrade;

import java.io.Serializable;

/**
 * 升级插件（脚本前置/后置处理）的执行结果
 */
public class UpgradeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    /**
     * 执行日志，写入部署日志
     */
    private String log = "";

    /**
     * Stays null until a caller sets it; nothing here ties it to the success flag.
     */
    private String errorInfo;

    /**
     * 错误级别：error 时终止部署，其它级别记录错误后继续
     */
    private String el;

    public UpgradeResult() {
    }

    public UpgradeResult(boolean success, String log) {
        this.success = success;
        this.log = log;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
