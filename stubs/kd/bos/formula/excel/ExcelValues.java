package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the formula engine's value rules, as a spreadsheet applies them: numbers are
 * BigDecimal, a blank (null) counts as 0 or "", text compares without case.
 */
public final class ExcelValues {
    private ExcelValues() {
    }

    public static KDException error(String code, String message, Object... args) {
        return new KDException(new ErrorCode("formula." + code, message), args);
    }

    public static BigDecimal toNumber(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw error("value", "#VALUE! '%s' is not a number", v);
        }
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toNumber(v).signum() != 0;
        }
        String s = v.toString().trim();
        if ("TRUE".equalsIgnoreCase(s) || "FALSE".equalsIgnoreCase(s)) {
            return Boolean.parseBoolean(s.toLowerCase());
        }
        throw error("value", "#VALUE! '%s' is not a logical value", v);
    }

    public static String toText(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return normalize((BigDecimal) v).toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "TRUE" : "FALSE";
        }
        return v.toString();
    }

    /** Whole results without a fraction part, as a spreadsheet shows them: 10.0 gives 10. */
    public static BigDecimal normalize(BigDecimal d) {
        BigDecimal s = d.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }

    /** Numbers (and blanks beside them) compare by value, dates by time, anything else as text without case. */
    public static int compare(Object a, Object b) {
        if (isNumeric(a) && isNumeric(b)) {
            return toNumber(a).compareTo(toNumber(b));
        }
        if ((a instanceof Boolean || a == null) && (b instanceof Boolean || b == null)) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return toText(a).compareToIgnoreCase(toText(b));
    }

    private static boolean isNumeric(Object v) {
        return v == null || v instanceof Number;
    }
}
