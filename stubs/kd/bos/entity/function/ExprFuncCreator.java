package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.formula.ExpressionContext;

/**
 * Stand-in of the platform's user function factory: creates, for the names a formula calls, the
 * functions the library implements by a class; names it does not know (or the engine's own IF,
 * AND, OR, NOT) are left to the engine.
 */
public class ExprFuncCreator {

    public static BOSUDFunction[] createUDFunctions(Set<String> funcNames, FunctionManage funcLib, ExpressionContext expContext) {
        List<BOSUDFunction> functions = new ArrayList<>(funcNames.size());
        for (String name : funcNames) {
            FunctionType type = funcLib.getFunctionType(name);
            if (type != null && type.getClassName() != null && !type.getClassName().isEmpty()) {
                BOSUDFunction f = TypesContainer.createInstance(type.getClassName());
                functions.add(f.init(type.getId(), expContext));
            }
        }
        return functions.toArray(new BOSUDFunction[0]);
    }
}
