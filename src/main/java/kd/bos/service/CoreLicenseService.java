/*
 * Static helper that reads the licensed product mode from ILicenseService.
 */
package kd.bos.service;

import kd.bos.license.api.ILicenseService;

/**
 * 核心许可服务：当前许可的产品模式
 */
public class CoreLicenseService {

    private CoreLicenseService() {
    }

    /**
     * 许可的产品模式，由许可服务给出
     */
    public static int getModelType() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        return licenseService.getModeType();
    }
}
