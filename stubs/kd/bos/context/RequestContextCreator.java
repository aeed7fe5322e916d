package kd.bos.context;

/** Stand-in of the platform's request context creator: contexts for server-side work of an account. */
public class RequestContextCreator {

    /** A context of the tenant and account (user of the current context, if any), set on this thread. */
    public static RequestContext createForPreheat(String tenantId, String accountId) {
        RequestContext ctx = RequestContext.copyAndSet(RequestContext.get());
        ctx.setTenantId(tenantId);
        ctx.setAccountId(accountId);
        return ctx;
    }
}
