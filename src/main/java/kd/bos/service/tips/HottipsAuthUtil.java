/*
 * Sends a signed JSON POST to a remote open API and turns the reply into a typed result.
 * doDigestApiRequest builds the request headers from a ThirdAppApplyDto and asks getSignature for
 * a SHA-256 signature over the body, timestamp and nonce. It then posts through
 * HttpClientOpenUtils. A login error reply, or any connection or parse failure, becomes an
 * OpenApiException; otherwise the reply's data field is converted to the caller's class.
 */
package kd.bos.service.tips;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;

class HottipsAuthUtil {
    private static Log logger = LogFactory.getLog(HottipsAuthUtil.class);

    private static final String FORMAT_SECOND = "yyyy-MM-dd HH:mm:ss";

    /**
     * Both the request and the parsed result are logged at info level. Every failure in posting or
     * parsing surfaces as an OpenApiException with HTTP_INTERNAL_ERROR.
     */
    protected static <T> CustomApiResult<T> doDigestApiRequest(String url, ThirdAppApplyDto params, Class<T> clazz, String jsonContent) throws OpenApiException {

        logger.info(String.format("---------------OpenApiDigestAuthUtil.doDigestApiRequest url:%s, params:%s, jsonContent:%s", url, params, jsonContent));

        // The signing key comes from getPublickey and the sign value from getSecretKey. A blank
        // sign value switches the headers to the appId/accountId/user form below.
        String appSecret = params.getPublickey();
        String openApiSign = params.getSecretKey();
        Map<String, String> headerMap = new HashMap<>();
        // The formatter is local to the call, so no instance is shared between threads. The
        // timestamp is the current time in the JVM default zone at second precision, and the same
        // string is fed into the signature.
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_SECOND);
        String timestamp = dateFormat.format(new Date());
        // The random UUID is sent as signatureNonce and is also part of the signed data.
        String uuid = UUID.randomUUID().toString();

        headerMap.put("signatureNonce", uuid);
        headerMap.put("timestamp", timestamp);
        // Without an openApiSign, the caller is identified by thirdcode, used as both appId and
        // user name, plus the target account id. Otherwise auth mode "2" and the given sign are
        // sent in their place.
        if (StringUtils.isBlank(openApiSign)) {
            headerMap.put("appId", params.getThirdcode());
            headerMap.put("accountId", params.getTargetaccountid());
            headerMap.put("user", params.getThirdcode());
            headerMap.put("usertype", "UserName");
        } else {
            headerMap.put("OpenApiAuth", "2");
            headerMap.put("openApiSign", openApiSign);
        }

        // The signature covers the raw jsonContent, so the body must be posted exactly as passed
        // in.
        headerMap.put("signature", getSignature(jsonContent, timestamp, uuid, appSecret));
        headerMap.put("Content-Type", "application/json");

        String responseString = "";
        // Any exception from the post, including an unreachable host, is reported as an
        // unreachable cloud address error, and the cause is logged.
        try {
            responseString = HttpClientOpenUtils.post(url, headerMap, jsonContent);
        } catch (Exception e) {
            logger.info(String.format("post error,accId:%s,appId:%s,res:%s, error:%s", params.getTargetaccountid(), params.getThirdcode(), responseString, e.getMessage()), e);
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                    ResManager.loadKDString("您填写的云端地址无法连接，请填写正确的云端地址。", "ThirdAppApplyFormPlugin_23", ResSystemType.PUB_FORM_PLUGIN.getType(), new Object[0]));
        }

        // A login failure is detected by substring in the reply text. Its errorMsg field is thrown
        // when present; otherwise the whole reply text is thrown.
        if (responseString.contains("login.loginBizException")) {
            JSONObject errorResponse = JSON.parseObject(responseString);
            String errMsg = errorResponse.getString("errorMsg") == null ? responseString : errorResponse.getString("errorMsg");
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, errMsg);
        }

        CustomApiResult<T> result = null;
        try {
            // T is a type variable erased at runtime, so fastjson cannot build a T here; data
            // comes back as generic JSON. It is re-serialized and converted to clazz, which needs
            // data to be a JSON object. Any failure in this block is wrapped with the raw reply in
            // the message.
            result = JSON.parseObject(responseString, new TypeReference<CustomApiResult<T>>() {
            }, new Feature[0]);
            String dataString = JSON.toJSONString(result.getData());
            T data = JSON.toJavaObject(JSON.parseObject(dataString), clazz);
            result.setData(data);
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "doDigestApiRequest receive post error, responseString:" + responseString, new Object[]{e});
        }

        logger.info(String.format("---------------OpenApiDigestAuthUtil.doDigestApiRequest result:%s ", JSON.toJSONString(result)));

        return result;
    }

    /**
     * Packs content, timestamp, nonce and auth type "2" (the same value as the OpenApiAuth header)
     * into a SignInfoDto. It then delegates SHA-256 signing, keyed by publicKey, to the
     * ApiSecurityService from ApiSecurityFactory.
     */
    private static String getSignature(String content, String timestamp, String uuid, String publicKey) {
        SignInfoDto signInfo = new SignInfoDto();
        signInfo.setContent(content);
        signInfo.setDateTime(timestamp);
        signInfo.setSignatureNonce(uuid);
        signInfo.setAuthType("2");
        ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();
        return apiSecurityService.signingBySha256(publicKey, signInfo);
    }
}
