package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * Stand-in of the formula engine's parsed formula: a tree of literals, variables, operators and
 * function calls, evaluated against variable values and user functions. IF, AND, OR and NOT are
 * the engine's own; every other function comes from the user functions given.
 */
public abstract class Expr {

    /** Visits this node and then its children, in order. */
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        for (Expr child : children()) {
            child.accept(visitor);
        }
    }

    protected List<Expr> children() {
        return Collections.emptyList();
    }

    public abstract Object eval(Map<String, Object> vars, Map<String, UDFunction> functions);

    /** A number, text or logical value written in the formula. */
    public static class Literal extends Expr {
        private final Object value;

        public Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Map<String, Object> vars, Map<String, UDFunction> functions) {
            return value;
        }
    }

    /** A variable, valued from the variable map. */
    public static class Variable extends Expr {
        private final String name;

        public Variable(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public Object eval(Map<String, Object> vars, Map<String, UDFunction> functions) {
            if (!vars.containsKey(name)) {
                throw ExcelValues.error("name", "#NAME? variable %s has no value", name);
            }
            return vars.get(name);
        }
    }

    /** A prefix minus or plus, or a postfix percent. */
    public static class Unary extends Expr {
        private final String op;
        private final Expr operand;

        public Unary(String op, Expr operand) {
            this.op = op;
            this.operand = operand;
        }

        @Override
        protected List<Expr> children() {
            return Collections.singletonList(operand);
        }

        @Override
        public Object eval(Map<String, Object> vars, Map<String, UDFunction> functions) {
            BigDecimal v = ExcelValues.toNumber(operand.eval(vars, functions));
            switch (op) {
                case "-":
                    return v.negate();
                case "%":
                    return ExcelValues.normalize(v.divide(BigDecimal.valueOf(100)));
                default:
                    return v;
            }
        }
    }

    /** An arithmetic, text (&amp;) or comparison operator. */
    public static class Binary extends Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        public Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        protected List<Expr> children() {
            return Arrays.asList(left, right);
        }

        @Override
        public Object eval(Map<String, Object> vars, Map<String, UDFunction> functions) {
            Object a = left.eval(vars, functions);
            Object b = right.eval(vars, functions);
            switch (op) {
                case "&":
                    return ExcelValues.toText(a) + ExcelValues.toText(b);
                case "=":
                    return ExcelValues.compare(a, b) == 0;
                case "<>":
                    return ExcelValues.compare(a, b) != 0;
                case "<":
                    return ExcelValues.compare(a, b) < 0;
                case "<=":
                    return ExcelValues.compare(a, b) <= 0;
                case ">":
                    return ExcelValues.compare(a, b) > 0;
                case ">=":
                    return ExcelValues.compare(a, b) >= 0;
                default:
                    return arithmetic(ExcelValues.toNumber(a), ExcelValues.toNumber(b));
            }
        }

        private BigDecimal arithmetic(BigDecimal a, BigDecimal b) {
            switch (op) {
                case "+":
                    return ExcelValues.normalize(a.add(b));
                case "-":
                    return ExcelValues.normalize(a.subtract(b));
                case "*":
                    return ExcelValues.normalize(a.multiply(b));
                case "/":
                    if (b.signum() == 0) {
                        throw ExcelValues.error("div0", "#DIV/0! division by zero");
                    }
                    return ExcelValues.normalize(a.divide(b, MathContext.DECIMAL64));
                default: // ^
                    if (b.stripTrailingZeros().scale() <= 0 && b.abs().compareTo(BigDecimal.valueOf(999)) <= 0) {
                        if (a.signum() == 0 && b.signum() < 0) {
                            throw ExcelValues.error("div0", "#DIV/0! division by zero");
                        }
                        return ExcelValues.normalize(a.pow(b.intValue(), MathContext.DECIMAL64));
                    }
                    double d = Math.pow(a.doubleValue(), b.doubleValue());
                    if (Double.isNaN(d) || Double.isInfinite(d)) {
                        throw ExcelValues.error("num", "#NUM! %s^%s has no value", a, b);
                    }
                    return ExcelValues.normalize(new BigDecimal(d, MathContext.DECIMAL64));
            }
        }
    }

    /** A function call: IF, AND, OR, NOT by the engine, others by the user function of that name. */
    public static class Call extends Expr {
        private final String name;
        private final List<Expr> args;

        public Call(String name, List<Expr> args) {
            this.name = name.toUpperCase(Locale.ROOT);
            this.args = args;
        }

        public String getName() {
            return name;
        }

        @Override
        protected List<Expr> children() {
            return args;
        }

        @Override
        public Object eval(Map<String, Object> vars, Map<String, UDFunction> functions) {
            switch (name) {
                case "IF":
                    checkArgs(2, 3);
                    if (ExcelValues.toBoolean(args.get(0).eval(vars, functions))) {
                        return args.get(1).eval(vars, functions);
                    }
                    return args.size() > 2 ? args.get(2).eval(vars, functions) : Boolean.FALSE;
                case "AND":
                    checkArgs(1, Integer.MAX_VALUE);
                    for (Expr arg : args) {
                        if (!ExcelValues.toBoolean(arg.eval(vars, functions))) {
                            return Boolean.FALSE;
                        }
                    }
                    return Boolean.TRUE;
                case "OR":
                    checkArgs(1, Integer.MAX_VALUE);
                    for (Expr arg : args) {
                        if (ExcelValues.toBoolean(arg.eval(vars, functions))) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                case "NOT":
                    checkArgs(1, 1);
                    return !ExcelValues.toBoolean(args.get(0).eval(vars, functions));
                default:
                    return callUserFunction(vars, functions);
            }
        }

        private Object callUserFunction(Map<String, Object> vars, Map<String, UDFunction> functions) {
            UDFunction function = functions.get(name);
            if (function == null) {
                throw ExcelValues.error("name", "#NAME? unknown function %s", name);
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.get(i).eval(vars, functions);
            }
            try {
                return function.call(values);
            } catch (KDException e) {
                throw e;
            } catch (RuntimeException e) {
                throw ExcelValues.error("value", "#VALUE! function %s failed: %s", name, e.getMessage());
            }
        }

        private void checkArgs(int min, int max) {
            if (args.size() < min || args.size() > max) {
                throw ExcelValues.error("args", "function %s takes %s arguments, got %s", name,
                        min == max ? String.valueOf(min) : max == Integer.MAX_VALUE ? min + " or more" : min + " to " + max,
                        args.size());
            }
        }
    }
}
