/*
 * Builds service flow definitions in memory for tests and saves them as one isc_service_flow row.
 * The builder methods record nodes, links, variables and resources in insertion-ordered maps. save
 * writes the nodes and links as one JSON diagram, plus one variables row and one resources row per
 * recorded entry, so fields such as initMode and arrays must be set before calling it. Static
 * helpers poll isc_sf_proc_inst for an instance state, count instances of a released flow with
 * direct SQL, and create a metadata schema on the self connection for use by object variables.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;

/**
 * 测试数据：按 ServiceFlowReleaser 读取的样子建服务流程（isc_service_flow）及其流程图、变量、资源。
 */
public class SfFixture {
    /**
     * Shared across instances, so two fixtures created in the same nanosecond still get different
     * numbers.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * For example t3sf_<nanos>_7; it is the flow's number and name, and the key passed to release
     * and start.
     */
    public final String number = "t3sf_" + System.nanoTime() + "_" + SEQ.incrementAndGet();
    /**
     * Copied into init_mode by save; MESSAGE is used for flows started by messages.
     */
    public String initMode = "MANUAL";
    /**
     * Keyed by node id in insertion order; adding the same id twice replaces the earlier node.
     */
    final Map<String, Object> nodes = new LinkedHashMap<String, Object>();
    /**
     * Link ids are L plus the map size before insertion, so L0, L1 and so on in order of creation.
     */
    final Map<String, Object> links = new LinkedHashMap<String, Object>();
    /**
     * Each value is {type, input, output, default}. type is a String for simple values or a Long
     * schema id for object variables, and save tells them apart with instanceof.
     */
    final Map<String, Object[]> vars = new LinkedHashMap<String, Object[]>();
    /** 是数组的变量 */
    public final java.util.Set<String> arrays = new java.util.HashSet<String>();
    /**
     * Maps each alias to {category, ref id}.
     */
    final Map<String, Object[]> resources = new LinkedHashMap<String, Object[]>();

    /**
     * Arguments after type are key-value pairs; for example, "script", "b = a + '!';" sets a
     * script property. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key
     * throws ClassCastException. The returned map is the stored one, so later changes to it still
     * reach save.
     */
    public Map<String, Object> node(String id, String type, Object... kv) {
        Map<String, Object> n = new LinkedHashMap<String, Object>();
        n.put("id", id);
        n.put("title", id);
        n.put("type", type);
        for (int i = 0; i < kv.length; i += 2) {
            n.put((String) kv[i], kv[i + 1]);
        }
        nodes.put(id, n);
        return n;
    }

    public SfFixture link(String source, String target, String condition) {
        // Normal is the link type for ordinary flow; a null condition makes the link
        // unconditional.
        return link(source, target, condition, "Normal");
    }

    /** 补偿连线：source 失败时转到 target */
    public SfFixture compensation(String source, String target) {
        return link(source, target, null, "Compensation");
    }

    private SfFixture link(String source, String target, String condition, String type) {
        Map<String, Object> l = new LinkedHashMap<String, Object>();
        String id = "L" + links.size();
        l.put("id", id);
        l.put("title", id);
        l.put("type", type);
        l.put("source", source);
        l.put("target", target);
        l.put("condition", condition);
        links.put(id, l);
        return this;
    }

    /** 简单值变量：type 为简单值编码（string/int/...） */
    public SfFixture var(String name, String type, boolean input, boolean output, String defaultValue) {
        // A later call with the same name overwrites the earlier variable.
        vars.put(name, new Object[] { type, input, output, defaultValue });
        return this;
    }

    /** 集成对象变量：值是结构，类型为集成对象（isc_metadata_schema）schemaId */
    public SfFixture objVar(String name, long schemaId) {
        // Object variables made this way are neither input nor output.
        return objVar(name, schemaId, false);
    }

    public SfFixture objVar(String name, long schemaId, boolean output) {
        // The long schema id is boxed as Long, and that type is what save uses to recognise an
        // object variable.
        vars.put(name, new Object[] { schemaId, false, output, null });
        return this;
    }

    public SfFixture res(String alias, String category, long refId) {
        resources.put(alias, new Object[] { category, refId });
        return this;
    }

    /** 保存流程定义，返回其ID */
    public long save() {
        // Every saved flow is enabled, has status C and version 0, and logs at level INFO.
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
        flow.set("number", number);
        flow.set("name", number);
        flow.set("enable", "1");
        flow.set("status", "C");
        flow.set("version", "0");
        flow.set("init_mode", initMode);
        flow.set("loglevel", "INFO");
        Map<String, Object> diagram = new LinkedHashMap<String, Object>();
        diagram.put("nodes", nodes);
        diagram.put("links", links);
        // Nodes and links go into one JSON text under the keys nodes and links, each a map from id
        // to properties.
        flow.set("define_json_tag", Json.toString(diagram));
        DynamicObjectCollection vs = flow.getDynamicObjectCollection("variables");
        for (Map.Entry<String, Object[]> e : vars.entrySet()) {
            DynamicObject v = vs.addNew();
            v.set("var_name", e.getKey());
            v.set("var_desc", e.getKey());
            // A Long loads the schema row as the variable type; a String is resolved through
            // simpleType.
            if (e.getValue()[0] instanceof Long) {
                v.set("var_category", "isc_metadata_schema");
                v.set("var_type", BusinessDataServiceHelper.loadSingle(e.getValue()[0], "isc_metadata_schema"));
            } else {
                v.set("var_category", "isc_type_simple_value");
                v.set("var_type", simpleType((String) e.getValue()[0]));
            }
            // is_array comes from the arrays set, so names must be added there before save.
            v.set("is_array", arrays.contains(e.getKey()));
            v.set("is_input_param", e.getValue()[1]);
            v.set("is_output_param", e.getValue()[2]);
            v.set("default_value", e.getValue()[3]);
        }
        DynamicObjectCollection rs = flow.getDynamicObjectCollection("resources");
        for (Map.Entry<String, Object[]> e : resources.entrySet()) {
            DynamicObject r = rs.addNew();
            r.set("res_alias", e.getKey());
            r.set("res_category", e.getValue()[0]);
            r.set("res_ref", e.getValue()[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { flow });
        return flow.getLong("id");
    }

    /** 变量类型（var_type）引用的简单值类型 */
    private static DynamicObject simpleType(String type) {
        // Looks up the simple value type by number and creates it only if absent, so repeated
        // types such as string share one row.
        DynamicObject t = BusinessDataServiceHelper.loadSingle("isc_type_simple_value", "id,number", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("number", "=", type) });
        if (t == null) {
            t = BusinessDataServiceHelper.newDynamicObject("isc_type_simple_value");
            t.set("number", type);
            t.set("name", type);
            SaveServiceHelper.save(new DynamicObject[] { t });
        }
        return t;
    }

    /** 已发布流程 released 处于状态 state 的实例数 */
    public static long count(long released, String state) {
        // The connection is opened here and closed in finally, even when the query throws.
        java.sql.Connection cn = kd.bos.db.tx.TX.getConnection("ISCB", true);
        try {
            return kd.isc.iscb.util.dt.D.l(kd.isc.iscb.util.db.DbUtil.executeScalar(cn,
                    "SELECT count(*) FROM t_isc_sf_proc_inst WHERE freleased_flow = ? AND fstate = ?",
                    java.util.Arrays.<Object> asList(released, state),
                    java.util.Arrays.asList(java.sql.Types.BIGINT, java.sql.Types.VARCHAR)));
        } finally {
            kd.isc.iscb.util.db.DbUtil.close(cn);
        }
    }

    /** 等实例离开 Created/Running/Waiting（最多约20秒），返回其状态 */
    public static String waitState(long inst) throws InterruptedException {
        // Polls up to 200 × 100 ms, about 20 s. On timeout it returns the last state read, which
        // is then still Created, Running or Waiting.
        String s = null;
        for (int i = 0; i < 200; i++) {
            s = BusinessDataServiceHelper.loadSingle(inst, "isc_sf_proc_inst", "state").getString("state");
            // Any state other than these three ends the wait, for example Complete, Failed or
            // Terminated.
            if (!"Created".equals(s) && !"Running".equals(s) && !"Waiting".equals(s)) {
                return s;
            }
            Thread.sleep(100);
        }
        return s;
    }

    /** 等实例离开 Created/Running（最多约20秒），返回其状态 */
    public static String waitStarted(long inst) throws InterruptedException {
        // Like waitState, except that Waiting returns at once, which shows an instance parked at a
        // wait node.
        String s = null;
        for (int i = 0; i < 200; i++) {
            s = BusinessDataServiceHelper.loadSingle(inst, "isc_sf_proc_inst", "state").getString("state");
            if (!"Created".equals(s) && !"Running".equals(s)) {
                return s;
            }
            Thread.sleep(100);
        }
        return s;
    }

    /** 宿主自身（self 连接）上实体 bos_user 的集成对象，返回其ID */
    public static long selfSchema() {
        // The schema's group is the data source behind a self link.
        DynamicObject ds = kd.isc.iscb.platform.core.connector.RemoteDb.dataSource(
                kd.isc.iscb.platform.core.connector.RemoteDb.link("self", null, 0, null, null, null));
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        // nanoTime keeps each schema number unique; both name and full name are bos_user.
        schema.set("number", "t3ms" + System.nanoTime());
        schema.set("name", "bos_user");
        schema.set("full_name", "bos_user");
        schema.set("group", ds);
        SaveServiceHelper.save(new DynamicObject[] { schema });
        return schema.getLong("id");
    }

    /** 等实例进入 Running（最多约20秒），返回其状态 */
    public static String waitRunning(long inst) throws InterruptedException {
        String s = null;
        // 2000 × 10 ms keeps the roughly 20 s limit but checks ten times as often, so a short
        // Running phase is not missed. Any state other than Created returns, so a fast instance
        // may already report Complete.
        for (int i = 0; i < 2000; i++) {
            s = BusinessDataServiceHelper.loadSingle(inst, "isc_sf_proc_inst", "state").getString("state");
            if (!"Created".equals(s)) {
                return s;
            }
            Thread.sleep(10);
        }
        return s;
    }
}
