package kd.bos.open.res.service;

import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.model.ThirdAppApplyInfoDto;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * Stand-in of the open platform's third-party app service. The app record of this data center comes
 * from the settings openapi.thirdapp.targeturl (the server the app calls, e.g. the tips server
 * stand-in), .appid, .accountid, .publickey (signing key), .secretkey (openApiSign, may be empty).
 * Without a target URL the app is not applied: error code NOT_APPLIED.
 */
public class ThirdAppApplyClientService {
    public static final String SETTING = "openapi.thirdapp.";

    public ApiCommonResult<ThirdAppApplyDto> findThirdAppApplyInfo(ThirdAppApplyInfoDto info) {
        String url = System.getProperty(SETTING + "targeturl");
        if (url == null || url.trim().isEmpty()) {
            return ApiCommonResult.of("NOT_APPLIED", "third-party app not applied", null);
        }
        ThirdAppApplyDto dto = new ThirdAppApplyDto();
        dto.setTargeturl(url.endsWith("/") ? url : url + "/");
        dto.setThirdcode(System.getProperty(SETTING + "appid"));
        dto.setTargetaccountid(System.getProperty(SETTING + "accountid"));
        dto.setPublickey(System.getProperty(SETTING + "publickey"));
        dto.setSecretKey(System.getProperty(SETTING + "secretkey"));
        return ApiCommonResult.of("0", "", dto);
    }
}
