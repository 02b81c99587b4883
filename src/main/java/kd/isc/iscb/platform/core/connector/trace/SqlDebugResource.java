/*
 * Presents one SQL statement to the debugger as a single-line resource that cannot take
 * breakpoints: the statement is returned for any requested line, and the breakpoint set is always
 * empty.
 */
package kd.isc.iscb.platform.core.connector.trace;

import java.util.HashSet;
import java.util.Set;

import kd.isc.iscb.util.debugger.DebuggableResource;

public class SqlDebugResource implements DebuggableResource {

    private String sql;
    private String resourceId;

    public SqlDebugResource(String sql, String resourceId) {
        this.sql = sql;
        this.resourceId = resourceId;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public boolean attachBreakpoint(int line) {
        // Breakpoints are refused, so no call here ever stores a breakpoint.
        return false;
    }

    @Override
    public void detachBreakpoint(int line) {

    }

    @Override
    public Set<Integer> collectBreakpoints() {
        // A new empty set on each call, matching the refused attach.
        return new HashSet<Integer>();
    }

    @Override
    public String getLine(int line) {
        return sql;
    }

    @Override
    public int getLineCount() {
        return 1;
    }

}
