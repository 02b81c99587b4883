/*
 * Tests the reference-data sync by saving a base-data schema over a fixture table, starting the
 * sync, and polling the sync log until it ends. The synced basic data is then read back sorted by
 * number for assertions. awaitLog and baseSchema are package-level helpers that MapDataJobTest
 * also uses, so their polling and schema defaults shape both tests.
 */
package kd.isc.iscb.platform.core.syndata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 参照数据同步（后台任务 SyncDataJob）：把数据表的主键、编码、名称同步为基础数据；再次同步时替换旧数据。
 */
public class SyncDataJobTest extends HostTestBase {

    /**
     * Saves an enabled base-data schema over the given table metadata and returns its generated
     * id. Numbers come from column fnumber and names from fname, and the schema's number and name
     * both copy the metadata number.
     */
    static long baseSchema(DcFixture f, DynamicObject meta) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("isc_base_schema");
        b.set("number", meta.getString("number"));
        b.set("name", meta.getString("number"));
        b.set("data_schema", meta);
        b.set("data_source", meta.get("group"));
        b.set("number_field", "fnumber");
        b.set("name_field", "fname");
        b.set("enable", "1");
        b.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] { b });
        return b.getLong("id");
    }

    /** 同步并等待同步日志结束，返回日志状态 */
    static String sync(long baseSchemaId) throws InterruptedException {
        // The result is not taken from this call but from the sync log keyed by this schema id,
        // which awaitLog polls.
        SynDataUtil.startSynData(baseSchemaId);
        return awaitLog(new QFilter("base_schema", "=", baseSchemaId));
    }

    /**
     * Polls the one isc_sync_data_log row matching the filter every 200 ms for up to 30 seconds.
     * Once status is 2 or 3, it returns "status:message", so a finished log with message m gives
     * "2:m". No row, or any other status, keeps it waiting, and passing the deadline throws
     * AssertionError.
     */
    static String awaitLog(QFilter filter) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            DynamicObject log = QueryServiceHelper.queryOne("isc_sync_data_log", "status,message", new QFilter[] { filter });
            // Statuses 2 and 3 both end the wait; callers tell them apart by prefix, as the tests
            // do with startsWith("2:").
            if (log != null && ("2".equals(log.getString("status")) || "3".equals(log.getString("status")))) {
                return log.getString("status") + ":" + log.getString("message");
            }
            Thread.sleep(200);
        }
        throw new AssertionError("sync not finished");
    }

    /**
     * Lists one schema's basic data as "oid/number/name" ordered by number, so index 0 holds the
     * lowest number, for example "1/B01/Beijing".
     */
    static List<String> basicData(DynamicObject meta) {
        List<String> list = new ArrayList<String>();
        for (DynamicObject d : QueryServiceHelper.query("isc_basic_data", "oid,number,name",
                new QFilter[] { new QFilter("dataschema", "=", meta.getPkValue()) }, "number")) {
            list.add(d.getString("oid") + "/" + d.getString("number") + "/" + d.getString("name"));
        }
        return list;
    }

    @Test
    public void tableRowsBecomeBasicData() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "B01", "Beijing", null);
        f.srcRow(2, "B02", "Shanghai", null);
        long id = baseSchema(f, f.srcMeta);
        String log = sync(id);
        assertTrue(log.startsWith("2:"), log);
        List<String> data = basicData(f.srcMeta);
        // Both table rows arrive; B01 sorts first and carries the table key 1 as its oid.
        assertEquals(2, data.size(), data.toString());
        assertEquals("1/B01/Beijing", data.get(0));
    }

    /** 再次同步时先删除该方案的旧基础数据，结果与数据表一致 */
    @Test
    public void resyncReplacesOldBasicData() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "R01", "Old", null);
        long id = baseSchema(f, f.srcMeta);
        sync(id);
        // Between the two syncs, one row is renamed and one is added. A replace therefore shows
        // two rows with the new name, while kept old data would show the name Old.
        DcFixture.sql("update " + f.srcTable + " set fname = 'New' where fid = 1");
        f.srcRow(2, "R02", "Added", null);
        // Old logs of this schema are deleted so that awaitLog, which reads a single matching row,
        // sees only the second sync's log and not the first one's finished status.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("isc_sync_data_log",
                new QFilter[] { new QFilter("base_schema", "=", id) });
        String log = sync(id);
        assertTrue(log.startsWith("2:"), log);
        List<String> data = basicData(f.srcMeta);
        assertEquals(2, data.size(), data.toString());
        assertEquals("1/R01/New", data.get(0));
    }
}
