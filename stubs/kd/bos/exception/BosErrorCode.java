package kd.bos.exception;

/** Stand-in of the platform's general error codes: each message is the formatted argument. */
public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode methodInvocation = new ErrorCode("bos.methodInvocation", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "%s");
    public static final ErrorCode jSONParsing = new ErrorCode("bos.jSONParsing", "%s");
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "%s");
}
