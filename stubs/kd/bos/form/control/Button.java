package kd.bos.form.control;

/** Stand-in of the platform's button: the operation it runs when clicked. */
public class Button extends Control {
    private String operationKey;

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
