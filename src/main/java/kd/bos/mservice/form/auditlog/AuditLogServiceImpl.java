/*
 * Files one audit failure as bugs. It builds a ContextParam from the current request and the
 * failure map, hands the failure's fields to a DevopsMsgHandler, and logs the outcome before
 * returning it.
 */
package kd.bos.mservice.form.auditlog;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 审计日志服务：把审计发现的失败（应用、表单、方法、信息）交给运维平台提交为缺陷
 */
public class AuditLogServiceImpl {

    private static final Log log = LogFactory.getLog(AuditLogServiceImpl.class);

    public CreateBugResult createBugs(Map<String, Object> failure) {
        RequestContext ctx = RequestContext.get();
        // A traceId in the failure takes precedence over the request's own. Every failure value
        // read here is cast, so each must be a String or null.
        String traceId = failure.get("traceId") != null ? (String) failure.get("traceId") : ctx.getTraceId();
        ContextParam cp = new ContextParam(ctx.getTenantId(), ctx.getAccountId(), traceId, ctx.getUserId(),
                System.getProperty("domain.contextUrl", ""));
        // A new handler is created for each call, carrying this request's context.
        IAuditLogHandler handler = new DevopsMsgHandler(cp);
        CreateBugResult result = handler.createBugs((String) failure.get("appId"), (String) failure.get("formId"),
                (String) failure.get("formName"), (String) failure.get("method"), (String) failure.get("message"));
        log.info(String.format("audit log bug of %s.%s: success %s, bug %s", failure.get("formId"), failure.get("method"),
                result.isSuccess(), result.getBugCode()));
        return result;
    }
}
