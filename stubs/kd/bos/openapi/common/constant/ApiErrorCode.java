package kd.bos.openapi.common.constant;

/** Stand-in of the open API's error codes. */
public enum ApiErrorCode {
    HTTP_INTERNAL_ERROR("500");

    private final String code;

    ApiErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
