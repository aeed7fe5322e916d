/*
 * Wraps a web API's parameter map and reads values in one of two modes fixed at construction. When
 * isEncrypt is true, each read value is decoded with GzipUtils.uncompress and toEncrypt compresses
 * results with the same UTF-8 encoding. Otherwise values pass through as plain strings. A caller
 * builds it from the request map, reads with getParam or getParamList, and returns
 * toEncrypt(result).
 */
package kd.bos.service.multilang;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.util.GzipUtils;

/**
 * 多语言 web API 的参数读取：请求带 isEncrypt=true 时，参数与结果均为 GzipUtils 压缩编码后的文本，否则为原文
 */
public class ParameterUtil {

    private static final Log log = LogFactory.getLog(ParameterUtil.class);

    private static final String ENCODING = "utf-8";

    private final Map<String, Object> params;

    private final boolean isEncrypt;

    public ParameterUtil(Map<String, Object> params) {
        this.params = params;
        // String.valueOf turns a missing key into "null", so anything but a case-insensitive
        // "true" turns the encoded mode off.
        this.isEncrypt = Boolean.parseBoolean(String.valueOf(params.get("isEncrypt")));
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public String getParam(String key) throws IOException {
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        return isEncrypt ? GzipUtils.uncompress(value.toString(), ENCODING) : value.toString();
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Map<String, String>>> getParamList(String key) throws IOException {
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        // An unencoded request may already carry a parsed list, which is returned as is without a
        // JSON round trip.
        if (!isEncrypt && value instanceof List) {
            return (List<Map<String, Map<String, String>>>) value;
        }
        String json = isEncrypt ? GzipUtils.uncompress(value.toString(), ENCODING) : value.toString();
        log.debug("multilang parameter " + key + ": " + json);
        return SerializationUtils.fromJsonString(json, List.class);
    }

    public String toEncrypt(String result) throws IOException {
        return isEncrypt ? GzipUtils.compress(result, ENCODING) : result;
    }
}
