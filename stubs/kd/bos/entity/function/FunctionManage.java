package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in of the platform's function library: the registered function types by name (any case). */
public class FunctionManage {
    private final Map<String, FunctionType> types = new HashMap<>();

    public static FunctionManage get() {
        FunctionManage lib = new FunctionManage();
        for (FunctionType type : FunctionTypes.get().getFunctionTypes()) {
            lib.types.put(type.getId().toUpperCase(Locale.ROOT), type);
        }
        return lib;
    }

    public FunctionType getFunctionType(String name) {
        return name == null ? null : types.get(name.toUpperCase(Locale.ROOT));
    }
}
