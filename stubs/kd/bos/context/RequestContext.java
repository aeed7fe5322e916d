/*
 * Per-thread request context, inherited by threads created afterwards; create and copyAndSet
 * install the new context on the calling thread, and copyAndSet keeps the source's trace id and
 * language but starts a fresh audit.
 */
package kd.bos.context;

import kd.bos.audit.Audit;
import kd.bos.lang.Lang;

/**
 * Stand-in of the platform's request context: tenant, account and user of the current thread.
 * The host example sets it from its settings.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private String userName;
    private String traceId = Long.toHexString(System.nanoTime());
    private Lang lang = Lang.zh_CN;
    private final Audit audit = new Audit();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = get();
        return ctx == null ? create() : ctx;
    }

    public static RequestContext create() {
        RequestContext ctx = new RequestContext();
        set(ctx);
        return ctx;
    }

    public static RequestContext copyAndSet(RequestContext from) {
        RequestContext ctx = new RequestContext();
        if (from != null) {
            ctx.tenantId = from.tenantId;
            ctx.accountId = from.accountId;
            ctx.userId = from.userId;
            ctx.userName = from.userName;
            ctx.traceId = from.traceId;
            ctx.lang = from.lang;
        }
        set(ctx);
        return ctx;
    }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getCurrUserId() { return userId == null ? 0L : Long.parseLong(userId); }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getTraceId() { return traceId; }
    public Lang getLang() { return lang; }
    public void setLang(Lang lang) { this.lang = lang; }
    public Audit getAudit() { return audit; }
}
