/*
 * Builds throw-away test data in the ISCB database. The constructor creates a source and a target
 * table named after a unique tag, two self data sources and the table metadata. schema() and
 * trigger() must then be called in that order, because trigger() links to the current schema
 * field. Each builder saves through SaveServiceHelper; schema, trigger and rule also reload the
 * saved object, so callers hold the stored values. Static helpers run raw SQL and turn query
 * results into ordered maps, while awaitExecution and logMessages read back what a trigger run
 * produced.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：宿主库中的源表与目标表，两个“本系统”（self，免许可）连接及数据源，两张表的集成对象，
 * 带字段映射的集成方案与启动方案。
 */
public class DcFixture {
    /**
     * Shared counter that keeps tags distinct when two fixtures get the same nanoTime value.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    public static final DBRoute ROUTE = DBRoute.of("ISCB");

    /**
     * nanoTime in base 36 plus the counter gives a short, unique tag used in both table names and
     * in every record number.
     */
    public final String tag = "t2" + Long.toString(System.nanoTime(), 36) + SEQ.incrementAndGet();
    public final String srcTable = "t_" + tag + "_src";
    public final String tarTable = "t_" + tag + "_tar";
    /**
     * Public and mutable: a test may replace srcDs before calling schema(), which reads it.
     */
    public DynamicObject srcDs;
    public DynamicObject tarDs;
    public DynamicObject srcMeta;
    public DynamicObject tarMeta;
    /**
     * Set by schema() and trigger(); null until they are called.
     */
    public DynamicObject schema;
    public DynamicObject trigger;

    /** 源表 (fid 主键, fnumber, fname, fcode)，目标表 (fid 主键, fnumber, fname, fcode) */
    public DcFixture() {
        // Both tables have the same four columns, matching the properties built in tableMeta.
        sql("create table " + srcTable + " (fid bigint primary key, fnumber varchar(50), fname varchar(100), fcode varchar(50))");
        sql("create table " + tarTable + " (fid bigint primary key, fnumber varchar(50), fname varchar(100), fcode varchar(50))");
        srcDs = dataSource("S", "self");
        tarDs = dataSource("T", "self");
        srcMeta = tableMeta(srcDs, srcTable);
        tarMeta = tableMeta(tarDs, tarTable);
    }

    public static void sql(String sql, Object... params) {
        // Runs on the ISCB route; params bind to the ? placeholders in order.
        DB.execute(ROUTE, sql, params);
    }

    public void srcRow(long id, String number, String name, String code) {
        // Values go in column order fid, fnumber, fname, fcode; code may be null.
        sql("insert into " + srcTable + " values (?,?,?,?)", id, number, name, code);
    }

    public List<Map<String, Object>> targetRows() {
        // Ordered by fnumber, so list positions follow the numbers the tests assign.
        return rows("select fid, fnumber, fname, fcode from " + tarTable + " order by fnumber");
    }

    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            // Keys are column labels, so SQL aliases become the map keys.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // LinkedHashMap keeps the select-list column order.
                Map<String, Object> row = new java.util.LinkedHashMap<String, Object>();
                for (int i = 1; i <= n; i++) {
                    // JDBC columns are numbered from 1.
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /**
     * Saves a database link and then a data source pointing at it. The suffix keeps numbers
     * distinct when one fixture makes several sources, such as S, T and P.
     */
    public DynamicObject dataSource(String suffix, String type) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        link.set("number", tag + "_L" + suffix);
        link.set("name", tag + "_L" + suffix);
        link.set("database_type", type);
        link.set("enable", "1");
        link.set("status", "C");
        link.set("createtime", new Timestamp(System.currentTimeMillis()));
        // The link is saved first so that the data source can reference it.
        SaveServiceHelper.save(new DynamicObject[] { link });
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
        ds.set("number", tag + "_D" + suffix);
        ds.set("name", tag + "_D" + suffix);
        ds.set("dblink", link);
        ds.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { ds });
        return ds;
    }

    public DynamicObject tableMeta(DynamicObject ds, String table) {
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        meta.set("number", table);
        meta.set("name", table);
        meta.set("full_name", table);
        meta.set("type", "TABLE");
        meta.set("table_name", table);
        // The data source is stored in the group field.
        meta.set("group", ds);
        meta.set("enable", "1");
        DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
        for (String f : new String[] { "fid", "fnumber", "fname", "fcode" }) {
            DynamicObject p = props.addNew();
            p.set("prop_name", f);
            p.set("prop_label", f);
            // fid is the only primary key and the only long column; the other three are strings.
            p.set("data_type", "fid".equals(f) ? "long" : "string");
            p.set("is_primary_key", "fid".equals(f));
        }
        SaveServiceHelper.save(new DynamicObject[] { meta });
        return meta;
    }

    /** 集成方案：mappings 每项为 {目标字段, 源字段, 固定值, 值转换规则(DynamicObject或null), 候选键("1"或null)} */
    public DynamicObject schema(String mode, Object[]... mappings) {
        // Built from the current srcDs, tarDs, srcMeta and tarMeta, so any replacement of these
        // must happen before this call.
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        s.set("number", tag + "_S");
        s.set("name", tag + "_S");
        s.set("enable", "1");
        s.set("status", "C");
        s.set("mode", mode);
        s.set("data_source", srcDs);
        s.set("data_target", tarDs);
        s.set("source_schema", srcMeta);
        s.set("target_schema", tarMeta);
        DynamicObjectCollection me = s.getDynamicObjectCollection("mapping_entries");
        // Each array needs five elements; fewer throws ArrayIndexOutOfBoundsException.
        for (Object[] m : mappings) {
            DynamicObject e = me.addNew();
            e.set("mapping_tar_column", m[0]);
            e.set("mapping_src_column", m[1]);
            e.set("fixed_value", m[2]);
            e.set("value_conver_rule", m[3]);
            e.set("candidate_key", m[4]);
        }
        SaveServiceHelper.save(new DynamicObject[] { s });
        // Reloaded by primary key and kept in the schema field, which trigger() and the tests
        // read.
        this.schema = BusinessDataServiceHelper.loadSingle(s.getPkValue(), "isc_data_copy");
        return schema;
    }

    /**
     * Uses the current schema field, so schema() has to run first.
     */
    public DynamicObject trigger(int batchSize, int threads) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        t.set("number", tag + "_T");
        t.set("name", tag + "_T");
        t.set("enable", true);
        t.set("data_copy", schema);
        t.set("trigger_type", "manual");
        t.set("batch_size", batchSize);
        // The thread bound is stored as a string, the batch size as an int, and the retry count
        // fixed at "0".
        t.set("thread_ubound", String.valueOf(threads));
        t.set("retry_count_str", "0");
        SaveServiceHelper.save(new DynamicObject[] { t });
        this.trigger = BusinessDataServiceHelper.loadSingle(t.getPkValue(), "isc_data_copy_trigger");
        return trigger;
    }

    /** 值转换规则：type 为 mapping/script/sql/java，text 为脚本、SQL或Java类名 */
    public DynamicObject rule(String suffix, String type, String text) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("isc_value_conver_rule");
        // The suffix keeps rule numbers distinct within one fixture.
        r.set("number", tag + "_R" + suffix);
        r.set("name", tag + "_R" + suffix);
        r.set("rule_type", type);
        r.set("source_data_schema", srcMeta);
        r.set("target_data_schema", tarMeta);
        r.set("source_data_source", srcDs);
        r.set("target_data_source", tarDs);
        // The text goes to the field matching the type; for mapping or any other type it is
        // dropped.
        if ("script".equals(type)) {
            r.set("isc_script_tag", text);
        } else if ("sql".equals(type)) {
            r.set("sql_tag", text);
        } else if ("java".equals(type)) {
            r.set("java_class", text);
        }
        SaveServiceHelper.save(new DynamicObject[] { r });
        // Returned reloaded; mappingData and conv take this object.
        return BusinessDataServiceHelper.loadSingle(r.getPkValue(), "isc_value_conver_rule");
    }

    /** 人工映射规则的一条匹配结果 */
    public static void mappingData(DynamicObject rule, String sourceId, String targetId) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("isc_mapping_data");
        // One source-to-target pair for the rule, such as x to X1 in the copy tests.
        d.set("mapping_rule", rule);
        d.set("source_id", sourceId);
        d.set("target_id", targetId);
        d.set("enable", "1");
        d.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] { d });
    }

    public static Object[] conv(String tar, String src, DynamicObject rule) {
        // Five-slot mapping entry with a conversion rule and no fixed value or key.
        return new Object[] { tar, src, null, rule, null };
    }

    public static Object[] map(String tar, String src) {
        return new Object[] { tar, src, null, null, null };
    }

    public static Object[] key(String tar, String src) {
        // Same as map, but with the candidate-key slot set to "1".
        return new Object[] { tar, src, null, null, "1" };
    }

    /** 等待启动方案最近的执行实例结束（状态 S/P/F/X），返回该执行实例 */
    public DynamicObject awaitExecution(long timeoutMs) throws InterruptedException {
        // Polls every 200 ms until the deadline passes.
        long end = System.currentTimeMillis() + timeoutMs;
        DynamicObject exe = null;
        while (System.currentTimeMillis() < end) {
            // Filtered only by trigger id.
            exe = QueryServiceHelper.queryOne("isc_data_copy_execution",
                    "id,number,state,total_count,success_count,failed_count,ignored_count,thread_count",
                    new QFilter[] { new QFilter("data_copy_trigger", "=", trigger.getPkValue()) });
            // A null result, seen before the execution record exists, keeps the loop waiting.
            if (exe != null && "SPFX".indexOf(exe.getString("state")) >= 0) {
                return exe;
            }
            Thread.sleep(200);
        }
        // The message carries the last state seen, or null if no record was found.
        throw new AssertionError("execution not finished: " + (exe == null ? null : exe.getString("state")));
    }

    public List<String> logMessages(Object executionId) {
        List<String> list = new ArrayList<String>();
        for (DynamicObject log : QueryServiceHelper.query("isc_data_copy_exec_log", "message,message_tag,state",
                new QFilter[] { new QFilter("data_copy_execution", "=", executionId) })) {
            String tag = log.getString("message_tag");
            // Each entry reads state:text, using message_tag when it is non-empty and message
            // otherwise; a skipped run's log starts with N:.
            list.add(log.getString("state") + ":" + (tag == null || tag.isEmpty() ? log.getString("message") : tag));
        }
        return list;
    }
}
