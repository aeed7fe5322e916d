package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in of the platform's SDK marker: the class belongs to the public SDK. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
}
