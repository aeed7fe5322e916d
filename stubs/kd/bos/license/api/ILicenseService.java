package kd.bos.license.api;

/** Stand-in of the platform's licence service interface: the licensed edition (mode type). */
public interface ILicenseService {
    /** The licensed mode type; 0 when no edition is licensed. */
    int getModeType();
}
