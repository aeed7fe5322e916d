package kd.bos.entity.function;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in of the platform's function registry: the function groups and types read once from
 * functiontypes.json on the class path, until clearCache.
 */
public class FunctionTypes {
    private static final String RESOURCE = "/functiontypes.json";
    private static volatile FunctionTypes cache;

    private List<FunctionGroup> functionGroups = new ArrayList<>();
    private List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = cache;
        if (types == null) {
            try (InputStream in = FunctionTypes.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(RESOURCE + " is not on the class path");
                }
                types = JSON.parseObject(in, FunctionTypes.class);
            } catch (IOException e) {
                throw new IllegalStateException(RESOURCE + ": " + e.getMessage(), e);
            }
            cache = types;
        }
        return types;
    }

    public static void clearCache() {
        cache = null;
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public void setFunctionGroups(List<FunctionGroup> functionGroups) {
        this.functionGroups = functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public void setFunctionTypes(List<FunctionType> functionTypes) {
        this.functionTypes = functionTypes;
    }
}
