package kd.bos.entity.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.formula.OutValue;
import kd.bos.formula.excel.ExcelValues;

/** Stand-in of the platform's standard user functions, registered by class name in functiontypes.json. */
public final class StdFunctions {
    private StdFunctions() {
    }

    static void checkArgs(BOSUDFunction f, Object[] params, int min, int max) {
        if (params.length < min || params.length > max) {
            throw ExcelValues.error("args", "function %s takes %s to %s arguments, got %s", f.getName(), min, max, params.length);
        }
    }

    /** ROUND(number, digits): half up. */
    public static class Round extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            checkArgs(this, params, 1, 2);
            int digits = params.length > 1 ? ExcelValues.toNumber(params[1]).intValue() : 0;
            return ExcelValues.normalize(ExcelValues.toNumber(params[0]).setScale(digits, RoundingMode.HALF_UP));
        }
    }

    /** ABS(number). */
    public static class Abs extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            checkArgs(this, params, 1, 1);
            return ExcelValues.toNumber(params[0]).abs();
        }
    }

    /** SUM(number, ...). */
    public static class Sum extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object p : params) {
                sum = sum.add(ExcelValues.toNumber(p));
            }
            return ExcelValues.normalize(sum);
        }
    }

    /** MAX(number, ...); MIN is the same with the order turned. */
    public static class Max extends BOSUDFunction {
        protected int sign() {
            return 1;
        }

        @Override
        public Object call(Object... params) {
            checkArgs(this, params, 1, Integer.MAX_VALUE);
            BigDecimal best = ExcelValues.toNumber(params[0]);
            for (Object p : params) {
                BigDecimal v = ExcelValues.toNumber(p);
                if (v.compareTo(best) * sign() > 0) {
                    best = v;
                }
            }
            return best;
        }
    }

    /** MIN(number, ...). */
    public static class Min extends Max {
        @Override
        protected int sign() {
            return -1;
        }
    }

    /** CONCAT(text, ...). */
    public static class Concat extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            StringBuilder sb = new StringBuilder();
            for (Object p : params) {
                sb.append(ExcelValues.toText(p));
            }
            return sb.toString();
        }
    }

    /** LEN(text). */
    public static class Len extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            checkArgs(this, params, 1, 1);
            return BigDecimal.valueOf(ExcelValues.toText(params[0]).length());
        }
    }

    /** LEFT(text, count): the first characters, one by default. */
    public static class Left extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            checkArgs(this, params, 1, 2);
            String s = ExcelValues.toText(params[0]);
            int n = params.length > 1 ? ExcelValues.toNumber(params[1]).intValue() : 1;
            if (n < 0) {
                throw ExcelValues.error("value", "#VALUE! LEFT count %s is negative", n);
            }
            return s.substring(0, Math.min(n, s.length()));
        }
    }

    /** ISNULL(value): true for a blank or empty text. */
    public static class IsNull extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            checkArgs(this, params, 1, 1);
            return params[0] == null || params[0] instanceof String && ((String) params[0]).isEmpty();
        }
    }

    /** GETVALUE(name): the value of the variable of that name, read through the expression context. */
    public static class GetValue extends BOSUDFunction {
        @Override
        public Object call(Object... params) {
            checkArgs(this, params, 1, 1);
            OutValue<Object> value = new OutValue<>();
            return Boolean.TRUE.equals(expContext.tryGetValue(ExcelValues.toText(params[0]), value)) ? value.get() : null;
        }
    }
}
