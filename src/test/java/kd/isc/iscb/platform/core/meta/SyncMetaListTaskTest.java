/*
 * Integration tests for syncing table metadata from a PostgreSQL connection into
 * isc_metadata_schema records. SyncMetaListTask.start runs the sync asynchronously, so tests poll
 * with waitSynced until enough schemas under the data source are initialized or failed. Hand-made
 * isc_sync_meta_log records in state R drive the rules on whether a new sync may start and how
 * older ones are closed.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.RemoteDb;

/**
 * 从连接同步元数据。
 */
public class SyncMetaListTaskTest extends HostTestBase {

    /**
     * Loads the data source's schemas keyed by full_name; a repeated full_name keeps the last one
     * loaded.
     */
    static Map<String, DynamicObject> metas(DynamicObject ds) {
        Map<String, DynamicObject> map = new HashMap<String, DynamicObject>();
        for (DynamicObject o : BusinessDataServiceHelper.load("isc_metadata_schema", "id, full_name, is_init, state",
                new QFilter[] { new QFilter("group", "=", ds.getPkValue()) })) {
            map.put(o.getString("full_name"), o);
        }
        return map;
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), counting schemas that are initialized or
     * in state F; returns once count is reached, otherwise a fresh map after the timeout so the
     * caller's assertions report what is missing.
     */
    public static Map<String, DynamicObject> waitSynced(DynamicObject ds, int count) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Map<String, DynamicObject> m = metas(ds);
            int done = 0;
            for (DynamicObject o : m.values()) {
                if (o.getBoolean("is_init") || "F".equals(o.getString("state"))) {
                    done++;
                }
            }
            if (done >= count) {
                return m;
            }
            Thread.sleep(100);
        }
        return metas(ds);
    }

    @Test
    public void syncTablesOfPostgreSqlConnection() throws Exception {
        DynamicObject ds = RemoteDb.dataSource(RemoteDb.pgLink());
        assertTrue(SyncMetaListTask.start(ds.getLong("id"), true, "t5page"));
        // start records a job instance owned by the data source; its JSON param must contain
        // "a":true for the true flag passed here and the page id.
        String param = BusinessDataServiceHelper.loadSingle("isc_job_inst", "id, param",
                new QFilter[] { new QFilter("job_owner", "=", ds.getPkValue()) }).getString("param");
        assertTrue(param.contains("\"a\":true") && param.contains("t5page"), param);

        Map<String, DynamicObject> m = waitSynced(ds, 2);
        assertTrue(m.keySet().containsAll(java.util.Arrays.asList("t5r_customer", "t5r_order")), m.keySet().toString());
        DynamicObject customer = BusinessDataServiceHelper.loadSingle(m.get("t5r_customer").getPkValue(), "isc_metadata_schema");
        assertTrue(customer.getBoolean("is_init"), customer.getString("error_stack"));
        Map<String, String> props = new HashMap<String, String>();
        for (DynamicObject p : customer.getDynamicObjectCollection("prop_entryentity")) {
            props.put(p.getString("prop_name"), p.getString("data_type"));
        }
        // t5r_customer is expected to have exactly three columns, fnumber among them.
        assertEquals(3, props.size(), props.toString());
        assertTrue(props.containsKey("fnumber"), props.toString());
    }

    /**
     * Saves a running (R) sync log whose create and modify times lie the given number of
     * milliseconds before now.
     */
    static DynamicObject syncLog(DynamicObject ds, long createdAgo, long modifiedAgo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sync_meta_log");
        log.set("data_source", ds);
        log.set("state", "R");
        log.set("create_time", new java.sql.Timestamp(System.currentTimeMillis() - createdAgo));
        log.set("modify_time", new java.sql.Timestamp(System.currentTimeMillis() - modifiedAgo));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { log });
        return log;
    }

    /** 正在同步时不再启动；30 分钟未更新的同步记为失败，5 小时前开始的记为超时终止；单个对象重新同步取到新加的列 */
    @Test
    public void runningSyncBlocksStaleSyncIsClosedAndSingleMetaResyncs() throws Exception {
        DynamicObject ds = RemoteDb.dataSource(RemoteDb.pgLink());
        // A sync created and updated one minute ago is still running, so start refuses.
        DynamicObject running = syncLog(ds, 60000L, 60000L);
        assertTrue(!SyncMetaListTask.start(ds.getLong("id"), false, null));
        running.set("state", "S");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { running });

        // Example: stale was modified 31 minutes ago, past the 30-minute limit, so it is closed as
        // F; old started 6 hours ago, past 5 hours, so it becomes T even though it was modified a
        // minute ago.
        DynamicObject stale = syncLog(ds, 40 * 60000L, 31 * 60000L);
        DynamicObject old = syncLog(ds, 6 * 3600000L, 60000L);
        assertTrue(SyncMetaListTask.start(ds.getLong("id"), false, null));
        assertEquals("F", BusinessDataServiceHelper.loadSingle(stale.getPkValue(), "isc_sync_meta_log").getString("state"));
        assertEquals("T", BusinessDataServiceHelper.loadSingle(old.getPkValue(), "isc_sync_meta_log").getString("state"));

        Object id = waitSynced(ds, 2).get("t5r_order").getPkValue();
        // Adds a column to the source table so the single-object resync can be checked to pick it
        // up.
        try (java.sql.Connection cn = RemoteDb.open(); java.sql.Statement st = cn.createStatement()) {
            st.execute("ALTER TABLE t5r_order ADD COLUMN IF NOT EXISTS fremark varchar(100)");
        }
        // Resyncs only this schema; fid must stay the primary key and the new fremark comes in as
        // a plain column.
        MetaSchemaUtil.syncMetaSchema(id);
        Map<String, Boolean> props = new HashMap<String, Boolean>();
        for (DynamicObject p : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema").getDynamicObjectCollection("prop_entryentity")) {
            props.put(p.getString("prop_name"), p.getBoolean("is_primary_key"));
        }
        assertEquals(Boolean.TRUE, props.get("fid"), props.toString());
        assertEquals(Boolean.FALSE, props.get("fremark"), props.toString());
    }
}
