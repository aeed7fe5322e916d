package kd.bos.mservice.result;

import java.io.Serializable;

/** Stand-in of the platform's service result: status, error code, message and data. */
public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.status = true;
        r.data = data;
        return r;
    }

    public static ApiResult error(String errorCode, String message, Object data) {
        ApiResult r = new ApiResult();
        r.errorCode = errorCode;
        r.message = message;
        r.data = data;
        return r;
    }

    public boolean isStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getMessage() { return message; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
