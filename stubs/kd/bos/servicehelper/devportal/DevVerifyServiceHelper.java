package kd.bos.servicehelper.devportal;

/** Stand-in of the platform's developer verification helper: whether this is an OEM environment (setting "oem.env"). */
public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.getBoolean("oem.env");
    }
}
