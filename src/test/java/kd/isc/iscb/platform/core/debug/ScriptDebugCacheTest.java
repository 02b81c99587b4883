/*
 * Exercises the script debug cache in three ways: SQL log collection gated by the debug switch, a
 * worker thread suspended at a breakpoint and driven from the test thread through
 * ScriptDebugSignal, and predefined breakpoints scoped by account. The debug switch is static
 * state shared by all tests, so the after-each hook turns it off to keep one test's setting from
 * carrying into the next. The breakpoint test gives its worker thread the test's RequestContext
 * and polls the cache, because the suspension happens on the other thread.
 */
package kd.isc.iscb.platform.core.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebuggableResource;
import kd.isc.iscb.util.script.BreakpointManager;

/**
 * 脚本调试——开启调试后收集调试日志；执行到断点时挂起，可查看变量、增删断点，继续后执行结束；预置断点按账套登记。
 */
public class ScriptDebugCacheTest extends HostTestBase {

    /**
     * Runs after every test, including failing ones, so debug mode does not stay enabled between
     * tests.
     */
    @AfterEach
    void off() {
        ScriptDebugCache.disableDebug();
    }

    @Test
    public void debugLogsAreCollectedWhileEnabled() {
        // Before debug is enabled, startRecord is expected to return null, so no log item is
        // created.
        assertNull(SqlLogItem.startRecord("pg ", "select 0"));
        ScriptDebugCache.enableDebug();
        assertTrue(ScriptDebugCache.isDebugEnabled());
        // The record is started and ended in one expression; getDebugLogs(0) must then hold
        // exactly this one entry, whose data text contains the SQL.
        SqlLogItem.endRecord(SqlLogItem.startRecord("pg ", "select 1"));
        Collection<Map<String, Object>> logs = ScriptDebugCache.getDebugLogs(0);
        assertEquals(1, logs.size());
        assertTrue(((String) logs.iterator().next().get("data")).contains("sql : select 1"));

        // While logs are ignored, startRecord again yields null even though debug stays on; the
        // flag is reset before clearLogs so the later checks are not affected by it.
        ScriptDebugCache.setLogsIgnored(true);
        assertNull(SqlLogItem.startRecord("pg ", "select 2"));
        ScriptDebugCache.setLogsIgnored(false);
        ScriptDebugCache.clearLogs();
        assertTrue(ScriptDebugCache.getDebugLogs(0).isEmpty());

        // Disabling here, and not only in off(), lets the test check that recording stops once
        // debug is off.
        ScriptDebugCache.disableDebug();
        assertFalse(ScriptDebugCache.isDebugEnabled());
        assertNull(SqlLogItem.startRecord("pg ", "select 3"));
    }

    @Test
    public void breakpointSuspendsUntilResumed() throws Exception {
        ScriptDebugCache.enableDebug();
        final DataCopyDebuggableResource res = new DataCopyDebuggableResource("t1_res");
        res.registerLine("", "copy {");
        res.registerLine("source_data_query", "query");
        res.registerLine("target_action", "save");
        res.attachBreakpoint(3);
        // The same tar map reaches every trap, which is what lets the expression tar.code evaluate
        // to T-1 at the breakpoint.
        final Map<String, Object> tar = new HashMap<String, Object>();
        tar.put("code", "T-1");
        // The context is captured on the test thread and set inside the worker so both threads run
        // under the same request context.
        final RequestContext ctx = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.set(ctx);
            res.debugTrap("source_data_query", null, null, tar); // 没有断点的行不停留
            res.debugTrap("target_action", null, null, tar);
        });
        t.start();

        Map<String, Object> bp = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, for the suspension to show up; a null
        // or empty list counts as not suspended yet.
        for (int i = 0; i < 100 && bp == null; i++) {
            Thread.sleep(50);
            Collection<Map<String, Object>> list = ScriptDebugCache.getBreakpoints(0);
            bp = list == null || list.isEmpty() ? null : list.iterator().next();
        }
        assertNotNull(bp);
        assertEquals(3, bp.get("line"));
        // The expected texts are not the registered strings as given: query and save gain a
        // semicolon, and save is indented.
        assertEquals(Arrays.asList("copy {", "query;", "    save;"), bp.get("lines"));
        String id = (String) bp.get("id");

        // The expression result is not available at once, so it is polled up to 60 times at 50 ms,
        // about 3 seconds.
        ScriptDebugSignal.setExpr(id, "tar.code");
        String result = null;
        for (int i = 0; i < 60 && result == null; i++) {
            Thread.sleep(50);
            result = ScriptDebugCache.getExprResult(id, "tar.code");
        }
        assertEquals("T-1", result);

        ScriptDebugSignal.setBreakpoint(id, 2, true);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> lines = (List<Map<String, Object>>) ScriptDebugCache.getBreakpointInfo(id).get("breakpoints");
        assertEquals(2, lines.size());

        // The worker must still be blocked before resume; afterwards it has 3 seconds to finish,
        // and the breakpoint info for its id is then gone.
        assertTrue(t.isAlive());
        ScriptDebugSignal.resume(id);
        t.join(3000);
        assertFalse(t.isAlive());
        assertNull(ScriptDebugCache.getBreakpointInfo(id));
    }

    @Test
    public void predefinedBreakpointsAreAttachedPerAccount() {
        // The resource id carries the current account after the @; registering for another account
        // is expected to throw IllegalArgumentException.
        String resId = "t1_script@" + RequestContext.get().getAccountId();
        DataCopyDebuggableResource res = new DataCopyDebuggableResource(resId);
        res.registerLine("a", "x");
        res.registerLine("b", "y");
        assertThrows(IllegalArgumentException.class, () -> PredefinedBreakpointManager
                .registerBreakpoints(Collections.singletonMap("t1_script@other", Arrays.asList(1))));
        PredefinedBreakpointManager.registerBreakpoints(Collections.singletonMap(resId, Arrays.asList(2)));
        BreakpointManager.REF.get().attachBreakpoints(res);
        assertEquals(Collections.singleton(2), res.collectBreakpoints());

        PredefinedBreakpointManager.clearBreakpoints();
        DataCopyDebuggableResource res2 = new DataCopyDebuggableResource(resId);
        res2.registerLine("a", "x");
        res2.registerLine("b", "y");
        BreakpointManager.REF.get().attachBreakpoints(res2);
        assertTrue(res2.collectBreakpoints().isEmpty());
    }
}
