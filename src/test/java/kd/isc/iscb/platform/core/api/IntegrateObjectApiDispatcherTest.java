/*
 * Drives table-metadata APIs through the IntegrateObjectApiDispatcher OpenAPI path against a
 * fixture's source table. It covers queries with and without filter entries, saves that insert or
 * update by judge key, batch limits, deletes, refusals and a SERVICE metadata execution. tableApi
 * and the inline builders create APIs on the fixture's metadata and data source. call posts
 * key/value pairs with the API number in apiMetaNumber. Results are checked both in the response
 * map and by reading the table directly.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.apic.ApicFixture;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 集成对象API对数据源（本系统连接）上的表查询、保存、删除。
 */
public class IntegrateObjectApiDispatcherTest extends HostTestBase {

    /** 表 API：inputs 中带 * 的字段为判断键 */
    static String tableApi(DcFixture f, String operation, String[] inputs, String[] outputs) {
        // Inputs whose field name starts with * lose the * and are flagged as judge keys, so
        // "*fid:long" yields a judge-key input fid.
        DynamicObject api = ApicFixture.newApi("isc_apic_by_meta_schema", inputs, outputs);
        api.set("metadata", f.srcMeta);
        api.set("group", f.srcDs);
        api.set("operation", operation);
        DynamicObjectCollection in = api.getDynamicObjectCollection("inputs");
        for (DynamicObject p : in) {
            String name = p.getString("input_field");
            if (name.startsWith("*")) {
                p.set("input_field", name.substring(1));
                p.set("input_is_judge_key", true);
            }
        }
        return ApicFixture.save(api);
    }

    static Map<String, Object> call(String number, Object... kv) {
        Map<String, Object> data = new HashMap<String, Object>();
        // kv alternates String keys and values; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            data.put((String) kv[i], kv[i + 1]);
        }
        return OpenApiRegistry.invoke("/app/iscb/IntegrateObjectApiDispatcher?apiMetaNumber=" + number, data);
    }

    @Test
    public void queriesSavesAndDeletesTableRows() {
        // Registers the dispatcher's path before invoking it.
        IntegrateObjectApiDispatcher.registerApiService();
        DcFixture f = new DcFixture();
        f.srcRow(1, "A", "a", "x");
        String query = tableApi(f, "SQL_EXECUTE_R", new String[] { "fnumber:string" },
                new String[] { "fid:long", "fname:string" });
        String save = tableApi(f, "SQL_EXECUTE_CU", new String[] { "*fid:long", "fnumber:string", "fname:string" },
                new String[0]);
        String delete = tableApi(f, "SQL_EXECUTE_D", new String[] { "*fid:long" }, new String[0]);

        // Queries by fnumber A and expects the single seeded row with fname a.
        Map<String, Object> r = call(query, "fnumber", "A");
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        List<?> rows = (List<?>) r.get("data");
        assertEquals(1, rows.size());
        assertEquals("a", ((Map<?, ?>) rows.get(0)).get("fname"));

        // Judge key fid 2 matches no row, so this save inserts; the next save, with fid 1, updates
        // row A to a2.
        r = call(save, "fid", 2, "fnumber", "B", "fname", "b");
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        r = call(save, "fid", 1, "fnumber", "A", "fname", "a2");
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        r = call(delete, "fid", 2);
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));

        // After deleting fid 2, only the updated row 1 remains.
        List<Map<String, Object>> left = DcFixture.rows("select fid, fname from " + f.srcTable + " order by fid");
        assertEquals(1, left.size());
        assertEquals("a2", left.get(0).get("fname"));
        assertTrue(((Number) left.get(0).get("fid")).longValue() == 1L);
    }

    @Test
    public void filteredQueryAndBatchSaveByJudgeKey() {
        IntegrateObjectApiDispatcher.registerApiService();
        DcFixture f = new DcFixture();
        f.srcRow(1, "A1", "a", "x");
        f.srcRow(2, "B1", "b", "y");
        f.srcRow(3, "A2", "c", "y");
        // Inputs prefix and code feed the filters below by name through filter_value.
        DynamicObject q = ApicFixture.newApi("isc_apic_by_meta_schema", new String[] { "prefix:string", "code:string" },
                new String[] { "fid:long" });
        q.set("metadata", f.srcMeta);
        q.set("group", f.srcDs);
        q.set("operation", "SQL_EXECUTE_R");
        // The filter is fnumber STARTS_WITH prefix AND fcode = code. With prefix A and code y, row
        // 1 fails on fcode x and row 2 on B1, leaving only fid 3.
        DynamicObjectCollection filters = q.getDynamicObjectCollection("filter_entries");
        DynamicObject f1 = filters.addNew();
        f1.set("filter_column", "fnumber");
        f1.set("filter_compare", "STARTS_WITH");
        f1.set("filter_value", "prefix");
        f1.set("filter_link", "AND");
        DynamicObject f2 = filters.addNew();
        f2.set("filter_column", "fcode");
        f2.set("filter_compare", "=");
        f2.set("filter_value", "code");
        Map<String, Object> r = call(ApicFixture.save(q), "prefix", "A", "code", "y");
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals(1, ((List<?>) r.get("data")).size());
        // fid may come back as any Number type, so it is compared as a long.
        assertEquals(3L, ((Number) ((Map<?, ?>) ((List<?>) r.get("data")).get(0)).get("fid")).longValue());

        DynamicObject save = ApicFixture.newApi("isc_apic_by_meta_schema", new String[] { "fnumber:string", "fname:string" },
                new String[0]);
        save.set("metadata", f.srcMeta);
        save.set("group", f.srcDs);
        save.set("operation", "SQL_EXECUTE_CU");
        // max_count 2 caps the rows per batch; fnumber, the first input, is the judge key.
        save.set("max_count", 2);
        save.getDynamicObjectCollection("inputs").get(0).set("input_is_judge_key", true);
        String number = ApicFixture.save(save);
        List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();
        // C1 matches no row and is inserted; B1 matches row 2, whose fname becomes b2.
        batch.add(row("fid", 4, "fnumber", "C1", "fname", "new"));
        batch.add(row("fnumber", "B1", "fname", "b2"));
        r = call(number, "data", batch);
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals("new", DcFixture.rows("select fname from " + f.srcTable + " where fnumber = 'C1'").get(0).get("fname"));
        assertEquals("b2", DcFixture.rows("select fname from " + f.srcTable + " where fid = 2").get(0).get("fname"));

        // Three rows exceed max_count 2, so the call fails. The count stays at four: three seeded
        // rows plus C1, with no D1.
        batch.add(row("fid", 5, "fnumber", "D1"));
        r = call(number, "data", batch);
        assertEquals(Boolean.FALSE, r.get("status"), String.valueOf(r));
        assertEquals(4, DcFixture.rows("select fid from " + f.srcTable).size());
    }

    @Test
    public void refusesMissingOrDisabledApi() {
        // Without apiMetaNumber the call fails with a message naming that parameter; an unknown
        // number and a disabled API fail as well.
        Map<String, Object> r = OpenApiRegistry.invoke("/app/iscb/IntegrateObjectApiDispatcher", new HashMap<String, Object>());
        assertEquals(Boolean.FALSE, r.get("status"));
        assertTrue(String.valueOf(r.get("message")).contains("apiMetaNumber"), String.valueOf(r));
        assertEquals(Boolean.FALSE, call("t4_no_such_meta_api").get("status"));

        DcFixture f = new DcFixture();
        DynamicObject off = ApicFixture.newApi("isc_apic_by_meta_schema", new String[0], new String[] { "fid:long" });
        off.set("metadata", f.srcMeta);
        off.set("group", f.srcDs);
        off.set("operation", "SQL_EXECUTE_R");
        off.set("enable", "0");
        assertEquals(Boolean.FALSE, call(ApicFixture.save(off)).get("status"));
    }

    static Map<String, Object> row(Object... kv) {
        // Uses the same pairing rule as call: String keys at even positions, each followed by its
        // value.
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void executesServiceObject() {
        IntegrateObjectApiDispatcher.registerApiService();
        DcFixture f = new DcFixture();
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        String service = "mservice://t4.demo.GreetService.greet";
        meta.set("number", f.tag + "_svc");
        meta.set("name", f.tag + "_svc");
        // A SERVICE metadata whose full_name is the mservice address and whose one parameter,
        // name, is a string.
        meta.set("full_name", service);
        meta.set("type", "SERVICE");
        meta.set("group", f.srcDs);
        meta.set("enable", "1");
        DynamicObject p = meta.getDynamicObjectCollection("param_entryentity").addNew();
        p.set("param_number", "name");
        p.set("param_name", "name");
        p.set("param_type", "string");
        SaveServiceHelper.save(new DynamicObject[] { meta });

        DynamicObject api = ApicFixture.newApi("isc_apic_by_meta_schema", new String[] { "name:string" }, new String[0]);
        api.set("metadata", meta);
        api.set("group", f.srcDs);
        // EXECUTE calls the service, and the greeting comes back under result in the data map.
        api.set("operation", "EXECUTE");
        Map<String, Object> r = call(ApicFixture.save(api), "name", "svc");
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals("hello svc", ((Map<?, ?>) r.get("data")).get("result"));
    }
}
