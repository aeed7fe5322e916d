/*
 * Serializable holder of where a failure happened: tenant, account, trace id, user and environment
 * base URL. AuditLogServiceImpl fills it and hands it to DevopsMsgHandler when bugs are filed.
 */
package kd.bos.mservice.form.auditlog;

import java.io.Serializable;

/**
 * 问题发生时的上下文：租户、账套、跟踪号、用户及环境地址
 */
public class ContextParam implements Serializable {

    private static final long serialVersionUID = -2547836142011362945L;

    private String tenantid;

    private String accountId;

    private String traceId;

    private String userId;

    private String domainUrl;

    public ContextParam() {
    }

    /**
     * Argument order is tenant, account, trace id, user, URL. AuditLogServiceImpl passes the
     * request context's ids, a trace id that may come from the failure map instead, and the
     * domain.contextUrl system property as the URL.
     */
    public ContextParam(String tenantid, String accountId, String traceId, String userId, String domainUrl) {
        this.tenantid = tenantid;
        this.accountId = accountId;
        this.traceId = traceId;
        this.userId = userId;
        this.domainUrl = domainUrl;
    }

    public String getTenantid() {
        return tenantid;
    }

    public void setTenantid(String tenantid) {
        this.tenantid = tenantid;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }
}
