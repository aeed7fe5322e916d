package kd.bos.isv;

import kd.bos.entity.ISVInfo;

/** Stand-in of the platform's ISV service: the ISV (developer) of this environment, from the setting "isv.id" (default "isv"). */
public class ISVService {
    public static ISVInfo getISVInfo() {
        String id = System.getProperty("isv.id");
        return new ISVInfo(id == null || id.trim().isEmpty() ? "isv" : id.trim());
    }
}
