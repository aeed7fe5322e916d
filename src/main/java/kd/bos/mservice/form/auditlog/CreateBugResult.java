/*
 * Outcome of filing bugs: a success flag, a message and the bug code.
 */
package kd.bos.mservice.form.auditlog;

import java.io.Serializable;

/**
 * 提交缺陷的结果：是否成功、提示信息及缺陷编号；未失败前视为成功
 */
public class CreateBugResult implements Serializable {

    private static final long serialVersionUID = 6415021873326472591L;

    /**
     * Starts as true, so a result that nobody marks as failed reports success even without a bug
     * code.
     */
    private boolean success = true;

    private String message;

    private String bugCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBugCode() {
        return bugCode;
    }

    public void setBugCode(String bugCode) {
        this.bugCode = bugCode;
    }
}
