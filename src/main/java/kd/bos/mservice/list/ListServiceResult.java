/*
 * Generic answer from the list services: a success flag, a code, a message and an optional payload
 * of type T.
 */
package kd.bos.mservice.list;

import java.io.Serializable;

/**
 * 列表服务结果：是否成功、结果码、提示信息和数据
 */
public class ListServiceResult<T> implements Serializable {

    private static final long serialVersionUID = 2186434950347447711L;

    /**
     * A Boolean, so it stays null when the no-argument constructor is used and nothing sets it.
     */
    private Boolean success;

    private String code;

    private String message;

    private T data;

    public ListServiceResult() {
    }

    /**
     * Takes the same success, code and message triple that ResultCodeEnum exposes. The
     * four-argument constructor delegates here and then adds the data.
     */
    public ListServiceResult(Boolean success, String code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public ListServiceResult(Boolean success, String code, String message, T data) {
        this(success, code, message);
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
