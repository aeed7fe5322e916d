package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

/** Stand-in of the open API's exception: an error code and message (args: the cause, if one is given). */
public class OpenApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ApiErrorCode errorCode;

    public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
        super(message, cause(args));
        this.errorCode = errorCode;
    }

    private static Throwable cause(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }
}
