/*
 * Files one failure, given by app, form, form name, method and message, as bugs.
 */
package kd.bos.mservice.form.auditlog;

/**
 * 审计日志处理：把审计发现的问题提交为缺陷
 */
public interface IAuditLogHandler {

    CreateBugResult createBugs(String appid, String formid, String formName, String formMethod, String msg);
}
