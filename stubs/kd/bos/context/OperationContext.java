/*
 * Holds this thread's operation context; setting null clears it, so get answers null until set
 * again.
 */
package kd.bos.context;

/** Stand-in of the platform's operation context: the app, form and operation the current thread works for. */
public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;
    private String formId;
    private String formName;
    private String opKey;
    private String opMethod;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext oc) {
        if (oc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(oc);
        }
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getOpKey() { return opKey; }
    public void setOpKey(String opKey) { this.opKey = opKey; }
    public String getOpMethod() { return opMethod; }
    public void setOpMethod(String opMethod) { this.opMethod = opMethod; }
}
