package kd.bos.service.authorize.model;

/** Stand-in of the open platform's service result: error code ("0" success), message, data. */
public class ApiCommonResult<T> {
    private String errorCode;
    private String message;
    private T data;

    public static <T> ApiCommonResult<T> of(String errorCode, String message, T data) {
        ApiCommonResult<T> result = new ApiCommonResult<>();
        result.errorCode = errorCode;
        result.message = message;
        result.data = data;
        return result;
    }

    public String getErrorCode() { return errorCode; }
    public String getMessage() { return message; }
    public T getData() { return data; }
}
