package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * Stand-in of the platform's page session: the open pages (views by page id) and their cached show
 * parameters, one session per tenant, account and user of the request context, in process.
 */
public class SessionManager {
    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();
    private final Map<String, FormShowParameter> showParameters = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        RequestContext ctx = RequestContext.get();
        String key = ctx == null ? "" : ctx.getTenantId() + '/' + ctx.getAccountId() + '/' + ctx.getUserId();
        return SESSIONS.computeIfAbsent(key, k -> new SessionManager());
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
        view.cacheFormShowParameter();
    }

    public void removeView(String pageId) {
        views.remove(pageId);
        showParameters.remove(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        return pageId == null ? null : showParameters.get(pageId);
    }

    public void cacheFormShowParameter(String pageId, FormShowParameter parameter) {
        showParameters.put(pageId, parameter);
    }
}
