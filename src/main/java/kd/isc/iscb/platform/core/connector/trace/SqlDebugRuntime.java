/*
 * Describes one SQL execution for the debugger. The constructor builds the resource once, carrying
 * the SQL text under a name made of "sql@" and the MD5 hash of the connection description.
 * Executions on the same connection description therefore share a resource name. Each getContext
 * call returns a new read-only context that exposes the connection and the sql.
 */
package kd.isc.iscb.platform.core.connector.trace;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.script.context.Context;

/**
 * 一次SQL执行的调试现场，用于在调试日志中记录执行的SQL
 */
public class SqlDebugRuntime implements DebuggableRuntime {

    private final String connDesc;
    private final String sql;
    private final SqlDebugResource resource;

    public SqlDebugRuntime(String connDesc, String sql) {
        this.connDesc = connDesc;
        this.sql = sql;
        // The MD5 of connDesc gives a fixed-length name that is the same for every execution on
        // that connection.
        this.resource = new SqlDebugResource(sql, "sql@" + Hash.md5(connDesc));
    }

    @Override
    public DebuggableResource getResource() {
        return resource;
    }

    @Override
    public Context getContext() {
        return new Context() {
            @Override
            public Object get(String property) {
                if ("connection".equals(property)) {
                    return connDesc;
                } else if ("sql".equals(property)) {
                    return sql;
                } else if ("#vars".equals(property)) {
                    // "#vars" builds a fresh two-entry map on each call, so changes a caller makes
                    // to it do not reach this runtime.
                    Map<String, Object> vars = new HashMap<String, Object>(2);
                    vars.put("connection", connDesc);
                    vars.put("sql", sql);
                    return vars;
                }
                return null;
            }

            @Override
            public boolean set(String property, Object value) {
                // Writes are refused for every property.
                return false;
            }

            @Override
            public boolean contains(String property) {
                // Only the two named properties are reported; "#vars" can be read through get but
                // is not listed here.
                return "connection".equals(property) || "sql".equals(property);
            }
        };
    }
}
