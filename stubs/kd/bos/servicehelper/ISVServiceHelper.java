package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;
import kd.bos.isv.ISVService;

/** Stand-in of the platform's ISV service helper: the ISV of this environment (see ISVService). */
public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
