package kd.bos.license.service;

import kd.bos.license.api.ILicenseService;

/**
 * Stand-in of the platform's licence service: it always refuses. No edition is licensed here,
 * whatever the settings, so the mode type is always 0.
 */
public class LicenseServiceImpl implements ILicenseService {
    @Override
    public int getModeType() {
        return 0;
    }
}
