package kd.bos.nocode.express;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the platform's no-code expression context: the expression and the values of its
 * variables. A dotted name (bill.amount) not held as such is looked up through nested maps.
 */
public class NoCodeExpCtx {
    private String expression;
    private Map<String, Object> variables = new HashMap<>();

    public NoCodeExpCtx() {
    }

    public NoCodeExpCtx(String expression, Map<String, Object> variables) {
        this.expression = expression;
        setVariables(variables);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables == null ? new HashMap<>() : variables;
    }

    public Object getVarValue(String var) {
        if (var == null || variables.containsKey(var)) {
            return var == null ? null : variables.get(var);
        }
        Object value = variables;
        for (String part : var.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    @Override
    public String toString() {
        return "NoCodeExpCtx{expression=" + expression + ", variables=" + variables + '}';
    }
}
