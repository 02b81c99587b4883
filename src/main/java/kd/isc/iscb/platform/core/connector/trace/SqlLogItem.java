/*
 * Times one SQL execution and sends a text summary to the debug coordinator, but only when that
 * coordinator has logging enabled. Callers pair startRecord before the statement with endRecord
 * after it; startRecord returns null when logging is off, and both endRecord overloads ignore
 * null, so callers can make the calls without checking.
 */
package kd.isc.iscb.platform.core.connector.trace;

import java.sql.Timestamp;

import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.misc.StringUtil;

public class SqlLogItem {

    private String connDesc;
    private Timestamp startTime;
    private Timestamp endTime;
    /**
     * Elapsed milliseconds, set only in end().
     */
    private long timespan;
    private String sql;

    private DebugCoordinator debugCoordinator;

    public SqlLogItem(String connDesc, String sql, DebugCoordinator debugCoordinator) {
        this.connDesc = connDesc;
        this.sql = sql;
        this.debugCoordinator = debugCoordinator;
    }

    public static SqlLogItem startRecord(String connDesc, String sql) {
        DebugCoordinator debugCoordinator = DebugCoordinator.REF.get();
        // Nothing is created or timed when logging is off, which is why endRecord must accept
        // null.
        if (debugCoordinator.isLoggerEnabled()) {
            SqlLogItem sqlLogItem = new SqlLogItem(connDesc, sql, debugCoordinator);
            sqlLogItem.start();
            return sqlLogItem;
        } else {
            return null;
        }
    }

    public static void endRecord(SqlLogItem item, Throwable ex) {
        if (item != null) {
            item.end(ex);
        }
    }

    public static void endRecord(SqlLogItem item) {
        if (item != null) {
            item.end(null);
        }
    }

    private void start() {
        startTime = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Requires start() to have run first; the private constructor path through startRecord ensures
     * this. Example: start at 1000 ms and end at 1250 ms gives a cost of 250 ms.
     */
    private void end(Throwable ex) {
        endTime = new Timestamp(System.currentTimeMillis());
        timespan = endTime.getTime() - startTime.getTime();
        debugCoordinator.info(new SqlDebugRuntime(connDesc, sql), 1, toString(ex));
    }

    private String toString(Throwable ex) {
        if (ex != null) {
            // The cascade of exception messages is appended under an "error" line after the normal
            // summary.
            return toString() + "\r\nerror : " + StringUtil.getCascadeMessage(ex);
        } else {
            return toString();
        }
    }

    @Override
    public String toString() {
        return connDesc + "execute at : " + startTime + " \r\ncost : " + timespan + " ms \r\nsql : " + sql;
    }

}
