package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.ExcelValues;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

/**
 * Stand-in of the platform's formula engine: parses spreadsheet-style formulas (numbers, "text",
 * TRUE/FALSE, variables such as amount or bill.amount, + - * / ^ % &amp;, = &lt;&gt; &lt; &lt;= &gt; &gt;=,
 * parentheses, function calls; an optional leading "=") and evaluates them against variable values
 * and user functions. Errors are KDExceptions whose message says what is wrong.
 */
public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        return new Parser(formula).parse();
    }

    /** The distinct variable names of the formula, in order of appearance. */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        parseFormula(formula).accept(expr -> {
            if (expr instanceof Expr.Variable) {
                names.add(((Expr.Variable) expr).getName());
            }
        });
        return names.toArray(new String[0]);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> vars, UDFunction[] functions) {
        Map<String, UDFunction> byName = new HashMap<>();
        if (functions != null) {
            for (UDFunction f : functions) {
                byName.put(f.getName().toUpperCase(Locale.ROOT), f);
            }
        }
        return expr.eval(vars == null ? new HashMap<>() : vars, byName);
    }

    /** Recursive descent with the spreadsheet's precedence: comparison, &amp;, + -, * /, ^, prefix -, %. */
    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        Expr parse() {
            skipBlanks();
            if (peek('=') && !s.startsWith("==", pos)) {
                pos++;
            }
            Expr e = comparison();
            skipBlanks();
            if (pos < s.length()) {
                throw syntax("unexpected '" + s.charAt(pos) + "'");
            }
            return e;
        }

        private Expr comparison() {
            Expr left = concat();
            while (true) {
                String op = operator("<>", "<=", ">=", "=", "<", ">");
                if (op == null) {
                    return left;
                }
                left = new Expr.Binary(op, left, concat());
            }
        }

        private Expr concat() {
            Expr left = additive();
            while (operator("&") != null) {
                left = new Expr.Binary("&", left, additive());
            }
            return left;
        }

        private Expr additive() {
            Expr left = term();
            String op;
            while ((op = operator("+", "-")) != null) {
                left = new Expr.Binary(op, left, term());
            }
            return left;
        }

        private Expr term() {
            Expr left = power();
            String op;
            while ((op = operator("*", "/")) != null) {
                left = new Expr.Binary(op, left, power());
            }
            return left;
        }

        private Expr power() {
            Expr left = unary();
            while (operator("^") != null) {
                left = new Expr.Binary("^", left, unary());
            }
            return left;
        }

        private Expr unary() {
            String op = operator("-", "+");
            if (op != null) {
                return new Expr.Unary(op, unary());
            }
            Expr e = primary();
            while (operator("%") != null) {
                e = new Expr.Unary("%", e);
            }
            return e;
        }

        private Expr primary() {
            skipBlanks();
            if (pos >= s.length()) {
                throw syntax("formula ends where a value is expected");
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Expr e = comparison();
                expect(')');
                return e;
            }
            if (c == '"' || c == '\'') {
                return new Expr.Literal(text(c));
            }
            if (Character.isDigit(c) || c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
                return new Expr.Literal(number());
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_.$".indexOf(s.charAt(pos)) >= 0)) {
                    pos++;
                }
                String name = s.substring(start, pos);
                skipBlanks();
                if (peek('(')) {
                    pos++;
                    return new Expr.Call(name, arguments());
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    return new Expr.Literal(Boolean.valueOf(name.toLowerCase(Locale.ROOT)));
                }
                return new Expr.Variable(name);
            }
            throw syntax("unexpected '" + c + "'");
        }

        private List<Expr> arguments() {
            List<Expr> args = new ArrayList<>();
            skipBlanks();
            if (peek(')')) {
                pos++;
                return args;
            }
            while (true) {
                args.add(comparison());
                skipBlanks();
                if (!peek(',')) {
                    break;
                }
                pos++;
            }
            expect(')');
            return args;
        }

        private String text(char quote) {
            StringBuilder sb = new StringBuilder();
            int start = pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == quote) {
                    if (peek(quote)) {
                        pos++;
                    } else {
                        return sb.toString();
                    }
                }
                sb.append(c);
            }
            pos = start;
            throw syntax("text is not closed");
        }

        private BigDecimal number() {
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
            }
            try {
                return new BigDecimal(s.substring(start, pos));
            } catch (NumberFormatException e) {
                pos = start;
                throw syntax("bad number");
            }
        }

        private String operator(String... ops) {
            skipBlanks();
            for (String op : ops) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            return null;
        }

        private void expect(char c) {
            skipBlanks();
            if (!peek(c)) {
                throw syntax(pos < s.length() ? "'" + c + "' expected before '" + s.charAt(pos) + "'" : "'" + c + "' expected at the end");
            }
            pos++;
        }

        private boolean peek(char c) {
            return pos < s.length() && s.charAt(pos) == c;
        }

        private void skipBlanks() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private RuntimeException syntax(String what) {
            return ExcelValues.error("syntax", "formula syntax error at position %s: %s", pos + 1, what);
        }
    }
}
