/*
 * Checks which client action ExceptionHandler.HandlerErr builds from an exception and what its
 * first parameter holds. Business exceptions become a notification, and rule-engine ones a message
 * with a title and a detail. XDB error codes become a notification even when wrapped in another
 * exception, and any other failure becomes an error message that carries the key passed in. A
 * plain failure is also written to AuditReports with account and form tags, and a missing
 * RequestContext still yields an error message.
 */
package kd.bos.mservice.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.audit.exception.report.AuditReports;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.entity.rule.BRErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.host.HostTestCase;

public class ExceptionHandlerTest extends HostTestCase {

    @Before
    public void account() {
        // Account acct1 of tenant1 named Demo; the audit test expects Demo as the acctname tag.
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname) VALUES ('acct1', 'tenant1', 'Demo')");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> para(Map<String, Object> action) {
        return ((List<Map<String, Object>>) action.get("p")).get(0);
    }

    @Test
    public void businessExceptionsNotifyAndRuleEngineOnesShowAMessage() {
        // A KDBizException without a rule code yields content equal to its message and no error
        // title.
        Map<String, Object> biz = ExceptionHandler.HandlerErr(new KDBizException("amount too big"), "k");
        assertEquals("ShowNotificationMsg", biz.get("a"));
        assertEquals("amount too big", para(biz).get("content"));
        assertNull(para(biz).get("errorTitle"));

        // With BRErrorCode.executeError the action switches to showMessage, with a fixed msg title
        // and the exception message as detail.
        Map<String, Object> rule = ExceptionHandler.HandlerErr(new KDBizException(BRErrorCode.executeError, "rule r1 failed"), "k");
        assertEquals("showMessage", rule.get("a"));
        assertEquals("规则执行出错", para(rule).get("msg"));
        assertEquals("rule r1 failed", para(rule).get("detail"));
    }

    @Test
    public void xdbCodesNotifyOtherCodesShowTheError() {
        // The XDB read/write timeout code is notified; its content is checked only for a phrase,
        // not matched whole.
        Map<String, Object> locked = ExceptionHandler.HandlerErr(new KDException(XDBErrorCode.xdbSqlRWTimeOut, "t"), "k");
        assertEquals("ShowNotificationMsg", locked.get("a"));
        assertTrue(((String) para(locked).get("content")).contains("水平分表"));

        // The XDB code sits in the cause of a RuntimeException, so the test expects it to be found
        // through the cause chain, with the code's own message as content.
        Map<String, Object> renamed = ExceptionHandler.HandlerErr(
                new RuntimeException("wrapped", new KDException(XDBErrorCode.xdbRenameTable, "t_demo_bill")), "k");
        assertEquals("ShowNotificationMsg", renamed.get("a"));
        assertEquals(XDBErrorCode.xdbRenameTable.getMessage(), para(renamed).get("content"));

        // A non-XDB ErrorCode two causes deep falls through to showErrMsg, and the key passed in
        // shows in errorInfo as "Key: key1".
        Map<String, Object> other = ExceptionHandler.HandlerErr(new SQLException("outer",
                new SQLException("inner", new KDException(new ErrorCode("x.y", "boom")))), "key1");
        assertEquals("showErrMsg", other.get("a"));
        assertTrue(((String) para(other).get("errorInfo")).contains("Key: key1"));
    }

    @Test
    public void plainAndReflectedExceptionsShowTheErrorAndAreReported() {
        // The app and form set here are expected in the audit report's tags; the finally block
        // clears the context so later tests start without one.
        OperationContext oc = new OperationContext();
        oc.setAppId("bos");
        oc.setFormId("demo_bill");
        OperationContext.set(oc);
        try {
            // The InvocationTargetException is unwrapped: the title carries the target's own
            // message after the mservice-form prefix.
            Map<String, Object> plain = ExceptionHandler.HandlerErr(
                    new InvocationTargetException(new IllegalStateException("disk full")), "k");
            assertEquals("showErrMsg", plain.get("a"));
            assertEquals("mservice-form:disk full", para(plain).get("errorTitle"));
            // Reads the newest report, the last one in the list.
            Map<String, String> tags = AuditReports.getReports().get(AuditReports.getReports().size() - 1).getTags();
            assertEquals("Demo", tags.get("acctname"));
            assertEquals("demo_bill", tags.get("formid"));
        } finally {
            OperationContext.set(null);
        }
    }

    @Test
    public void worksWithoutRequestContext() {
        // The current context is saved and restored in finally, so later tests still run with it.
        RequestContext ctx = RequestContext.get();
        RequestContext.set(null);
        try {
            Map<String, Object> action = ExceptionHandler.HandlerErr(new IllegalStateException("no context"), "k");
            assertEquals("showErrMsg", action.get("a"));
            // Without a context the trace id prints as null instead of the handler failing.
            assertTrue(((String) para(action).get("errorInfo")).contains("TraceId：null"));
        } finally {
            RequestContext.set(ctx);
        }
    }
}
