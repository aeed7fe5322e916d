package kd.bos.openapi.base.security.api.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;

/**
 * Stand-in of the open API's security factory. The signature is HMAC-SHA256 with the key over the
 * sign info "authType\ndateTime\nsignatureNonce\ncontent", Base64-encoded; the tips server
 * stand-in checks it the same way.
 */
public class ApiSecurityFactory {

    public static ApiSecurityService getApiSecurityService() {
        return ApiSecurityFactory::sign;
    }

    private static String sign(String key, SignInfoDto info) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("signing key is empty");
        }
        String text = info.getAuthType() + '\n' + info.getDateTime() + '\n' + info.getSignatureNonce() + '\n' + info.getContent();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
