package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

/**
 * Stand-in of the platform's user function base: a registered function type (see FunctionTypes),
 * created per evaluation with the name it is called by and the expression context.
 */
public abstract class BOSUDFunction implements UDFunction {
    private String name;
    protected ExpressionContext expContext;

    public BOSUDFunction init(String name, ExpressionContext expContext) {
        this.name = name;
        this.expContext = expContext;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }
}
