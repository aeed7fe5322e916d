package kd.bos.mvc.form;

/** Stand-in of the platform's page controller: runs the client's actions on the page. */
public interface IFormController {
    /** Runs method {@code methodName} of the control {@code key} with the client's arguments. */
    void invokeAction(String key, String methodName, Object[] args);
}
