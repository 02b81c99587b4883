/*
 * Checks that EventLogCleaner deletes finished event logs older than seven days, both succeeded
 * and failed, and keeps waiting and recent ones. log() saves a row with a back-dated create_time,
 * and exists() looks it up by id. The four outcomes are compared as one list string.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;

/**
 * Hub事件日志定期清理：删除 7 天前已执行的日志，保留待执行的和近期的。
 */
public class EventLogCleanerTest extends HostTestBase {

    static Object log(String state, long daysAgo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_event_log");
        log.set("evt_schema_type", "isc_user_defined_event");
        log.set("action", "fire");
        log.set("state", state);
        // daysAgo is a long, so the product stays in long arithmetic: 8 days gives 8 * 24 * 3600 *
        // 1000 = 691,200,000 ms before now.
        log.set("create_time", new Timestamp(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L));
        SaveServiceHelper.save(new DynamicObject[] { log });
        return log.getPkValue();
    }

    static boolean exists(Object id) {
        return BusinessDataServiceHelper.loadSingle("isc_event_log", "id",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", id) }) != null;
    }

    @Test
    public void removesOldExecutedLogsOnly() {
        Object oldDone = log("S", 8);
        Object oldFailed = log("F", 8);
        Object oldWaiting = log("W", 8);
        Object recent = log("S", 6);
        new EventLogCleaner("1").run();
        // Expected order: the 8-day S and F logs are deleted, the 8-day W log and the 6-day S log
        // are kept.
        assertEquals("[false, false, true, true]", java.util.Arrays.asList(exists(oldDone), exists(oldFailed),
                exists(oldWaiting), exists(recent)).toString());
    }
}
