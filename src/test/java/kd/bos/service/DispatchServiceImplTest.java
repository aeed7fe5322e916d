/*
 * Checks how the host dispatcher invokes services. Arguments given as JSON text are converted to
 * the method's declared types, and an unknown method raises KDException. A runtime exception
 * thrown inside a service reaches the caller unchanged, while the response header records the
 * invocation error code. The last test calls the flow services with empty input and expects empty
 * defaults.
 */
package kd.bos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONException;

import kd.bos.exception.KDException;
import kd.bos.host.HostExample;
import kd.bos.host.HostTestCase;
import kd.bos.response.ResponseHeader;

public class DispatchServiceImplTest extends HostTestCase {

    @Test
    public void hostCallConvertsJsonArgumentsToDeclaredTypes() {
        // Rows are inserted out of fseq order, and the result must follow fseq: number before
        // name.
        sql("INSERT INTO t_bas_grpctrlfield (fformid, ffieldkey, fseq) VALUES ('bd_material', 'name', 1), ('bd_material', 'number', 0)");
        // The argument is a JSON string literal with its quotes, which the host parses into the
        // String parameter.
        Object fields = HostExample.call("SystemParamService", "getGroupControlFields", java.util.Arrays.asList("\"bd_material\""));
        assertEquals(java.util.Arrays.asList("number", "name"), fields);
    }

    @Test
    public void unknownMethodGivesKDException() {
        try {
            call("SystemParamService", "noSuchMethod");
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage().contains("noSuchMethod"));
        }
    }

    @Test
    public void serviceRuntimeExceptionComesBackUnchanged() {
        // This fdata is not JSON, so parsing inside the service throws.
        sql("INSERT INTO t_bas_sysparameter (fsubsystem, fviewtypeid, forgid, fdata) VALUES ('application/SYS/base', '15', 100000, 'not json')");
        try {
            call("SystemParamService", "getBasSysparameter", "acct1");
            fail();
        } catch (JSONException e) {
            // The code is set on the current response header even though the original exception
            // type is rethrown.
            assertEquals("mserviceInvoke/InvocationTargetException", ResponseHeader.get().getErrorCode().getCode());
        }
    }

    @Test
    public void kingflowEmptyServicesAnswerTheirDefaults() {
        assertTrue(((java.util.Map<?, ?>) call("FlowService", "execute", "flow1", new java.util.HashMap<>())).isEmpty());
        assertTrue(((List<?>) call("FlowDesignService", "loadInstances", java.util.Collections.singletonList("app1"))).isEmpty());
        call("FlowDesignService", "batchCreateReference", java.util.Collections.emptyList());
        // The generated reference id arrives as a decimal string of a positive long.
        assertTrue(Long.parseLong((String) call("FlowDesignService", "genReferenceId")) > 0);
    }
}
