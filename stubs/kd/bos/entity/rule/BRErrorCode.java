package kd.bos.entity.rule;

import kd.bos.exception.ErrorCode;

/** Stand-in of the rule engine's error codes: codes under "bos.br.". */
public class BRErrorCode {
    private static final String PREFIX = "bos.br.";
    public static final ErrorCode executeError = new ErrorCode(PREFIX + "executeError", "%s");
    public static final ErrorCode conditionError = new ErrorCode(PREFIX + "conditionError", "%s");

    public static boolean isBRErrorCode(ErrorCode errorCode) {
        return errorCode != null && errorCode.getCode() != null && errorCode.getCode().startsWith(PREFIX);
    }
}
