package kd.bos.exception;

/** Stand-in of the platform's login error codes. */
public class LoginErrorCode {
    public static final ErrorCode loginBizException = new ErrorCode("login.bizException", "%s");
}
