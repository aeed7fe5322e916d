package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in of the platform's JSON helper (Jackson): a JSON text read as the given class. */
public class JSONUtils {
    private static final ObjectMapper STRICT = new ObjectMapper();
    private static final ObjectMapper LENIENT = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** ignoreUnknown: properties the class lacks are skipped instead of failing. */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        return (ignoreUnknown ? LENIENT : STRICT).readValue(json, clazz);
    }
}
