package kd.bos.db.privacy;

import kd.bos.exception.ErrorCode;

/** Stand-in of the platform's privacy-data constants: the code of the privacy warning. */
public class PrivacyDataConstant {
    public static final ErrorCode WARNCODE = new ErrorCode("bos.privacy.warn", "%s");
}
