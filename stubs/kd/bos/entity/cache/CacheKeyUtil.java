package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/** Stand-in of the platform's cache key helper: cache keys are scoped by the request context's account. */
public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
