package kd.bos.response;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Stand-in of the platform's response header of the current request: the error it reports. */
public class ResponseHeader {
    private static final ThreadLocal<ResponseHeader> CURRENT = ThreadLocal.withInitial(ResponseHeader::new);
    private ErrorCode errorCode;

    public static ResponseHeader get() {
        return CURRENT.get();
    }

    public void error(KDException e) {
        this.errorCode = e.getErrorCode();
    }

    public void error(ErrorCode code) {
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() { return errorCode; }
}
