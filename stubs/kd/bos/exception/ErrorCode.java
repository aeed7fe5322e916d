package kd.bos.exception;

/** Stand-in of the platform's error code: a code and a message pattern. */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }
    public String getMessage() { return message; }

    /** Error codes are the same when their codes are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorCode && java.util.Objects.equals(code, ((ErrorCode) o).code);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return code + ':' + message;
    }
}
