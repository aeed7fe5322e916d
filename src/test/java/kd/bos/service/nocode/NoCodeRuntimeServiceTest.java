/*
 * Checks the no-code runtime service: whether a form number is a no-code bill, and how expressions
 * are evaluated from a NoCodeExpCtx holding an expression and a variable map. Failures surface
 * differently per method: getExpressionValue throws KDException, tryGetExpressionValue returns the
 * expression text, and checkExpression returns the error message or null.
 * getConditionExpressionValue yields true only for a boolean TRUE result, with missing variables
 * read as blank.
 */
package kd.bos.service.nocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDException;
import kd.bos.host.HostTestCase;
import kd.bos.nocode.express.NoCodeExpCtx;

public class NoCodeRuntimeServiceTest extends HostTestCase {

    /**
     * Builds the variable map from alternating name and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static NoCodeExpCtx ctx(String expression, Object... nameValues) {
        Map<String, Object> vars = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            vars.put((String) nameValues[i], nameValues[i + 1]);
        }
        return new NoCodeExpCtx(expression, vars);
    }

    private static Object run(String method, NoCodeExpCtx ctx) {
        // Calls the named method of NoCodeRuntimeService through the test case's call helper,
        // passing the context as its only argument.
        return call("NoCodeRuntimeService", method, ctx);
    }

    @Test
    public void onlyAFormOfTheNoCodeModelTypeIsANoCodeBill() {
        // Both services must agree, and an unknown form number gives false rather than an error.
        for (String service : new String[] { "NoCodeRuntimeService", "NoCodeMetadataService" }) {
            assertEquals(true, call(service, "isNoCodeBill", "nc_expense"));
            assertEquals(false, call(service, "isNoCodeBill", "demo_bill"));
            assertEquals(false, call(service, "isNoCodeBill", "demo_home"));
            assertEquals(false, call(service, "isNoCodeBill", "no_such_form"));
        }
    }

    @Test
    public void expressionIsComputedFromTheVariables() {
        Map<String, Object> bill = new HashMap<>();
        bill.put("qty", 4);
        // price 2.5 times bill.qty 4 is 10. Times (1 + 13%), that is 1.13, it gives 11.3, and
        // ROUND(…, 2) keeps 11.3. Joining with & adds a space and GETVALUE("unit") reads kg, so
        // the result is "11.3 kg".
        NoCodeExpCtx ctx = ctx("ROUND(price*bill.qty*(1+rate%), 2) & \" \" & GETVALUE(\"unit\")",
                "price", new BigDecimal("2.5"), "bill", bill, "rate", 13, "unit", "kg");
        assertEquals("11.3 kg", run("getExpressionValue", ctx));
        assertEquals("11.3 kg", run("tryGetExpressionValue", ctx));
        // Here the notify expression comes back as the expression text unchanged.
        assertEquals(ctx.getExpression(), run("getNotifyExpression", ctx));
        // An empty filter JSON for bos_user yields no QFilter.
        assertNull(call("NoCodeRuntimeService", "getQFilter", "bos_user", "{}"));
    }

    @Test
    public void brokenExpressionsAreReportedNotThrownByTryAndCheck() {
        // The four cases are an unclosed parenthesis, division by zero, a number plus text, and an
        // unknown function.
        String[] broken = { "IF(amount>0, 1", "amount/0", "amount + \"abc\"", "NOSUCH(amount)" };
        for (String expression : broken) {
            NoCodeExpCtx ctx = ctx(expression, "amount", 5);
            assertEquals(expression, run("tryGetExpressionValue", ctx));
            String message = (String) run("checkExpression", ctx);
            assertTrue(expression + " -> " + message, message != null && !message.isEmpty());
            try {
                run("getExpressionValue", ctx);
                fail(expression);
            } catch (KDException e) {
                // The thrown exception's message is the same text that checkExpression returned.
                assertEquals(message, e.getMessage());
            }
        }
        // A syntax error reports the missing ')', and division by zero reports #DIV/0!.
        assertTrue(((String) run("checkExpression", ctx("IF(amount>0, 1"))).contains("')' expected"));
        assertTrue(((String) run("checkExpression", ctx("amount/0", "amount", 5))).contains("#DIV/0!"));
        assertNull(run("checkExpression", ctx("IF(amount>0, 1, 2)", "amount", 5)));
        // A blank or empty expression is not an error: check and try both return null.
        assertNull(run("checkExpression", ctx("  ")));
        assertNull(run("tryGetExpressionValue", ctx("")));
    }

    @Test
    public void conditionIsTrueOnlyForABooleanTrue() {
        // status "C" matches "c", so this text comparison ignores case.
        assertEquals(true, run("getConditionExpressionValue", ctx("AND(amount>100, status=\"c\")", "amount", 150, "status", "C")));
        // remark is absent and so ISNULL is true, which makes NOT false, and amount 50 is not over
        // 100.
        assertEquals(false, run("getConditionExpressionValue", ctx("OR(amount>100, NOT(ISNULL(remark)))", "amount", 50)));
        // non-boolean results: a number, a text, a blank
        assertEquals(false, run("getConditionExpressionValue", ctx("amount*2", "amount", 150)));
        assertEquals(false, run("getConditionExpressionValue", ctx("IF(amount>100, \"TRUE\", \"FALSE\")", "amount", 150)));
        assertEquals(false, run("getConditionExpressionValue", ctx("")));
        // a variable the context lacks is blank, not an error
        assertEquals(true, run("getConditionExpressionValue", ctx("AND(ISNULL(remark), amount=0)")));
    }
}
