/*
 * Tests the integration-schema API through the host OpenAPI registry for four API types: PUSH,
 * TRANSFER, PULL and EXECUTE. Each test builds a DcFixture schema and saves an
 * isc_apic_by_dc_schema record that points at it. It then invokes the dispatcher's service URL
 * with that record's number as api_number. Finally it checks the returned status and data, and the
 * rows the fixture reports in the target. The tests depend on the one-time registration in
 * register having run before any call.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 集成方案API（宿主 OpenAPI 调用）：推送写入目标；转换只返回目标数据不写入；拉取按最大行数读源并转换；执行读源写入目标。
 */
public class IntegrateSchemaApiDispatcherTest extends HostTestBase {

    /** 集成云环境初始化（DataCopyEnv）向宿主 OpenAPI 注册本服务 */
    @BeforeAll
    static void register() {
        IntegrateSchemaApiDispatcher.registerApiService();
    }

    /**
     * Key on fnumber and copy fid and fname across. The array entry for fcode carries "K", and
     * every test expects each written or returned row to hold fcode "K", which shows the mapping
     * step ran.
     */
    static DcFixture fixture() {
        DcFixture f = new DcFixture();
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"), new Object[] { "fcode", null, "K", null, null });
        return f;
    }

    /**
     * Saves a new API record on every call. Its number joins the fixture tag, "_A" and the type,
     * so tag "t" with type "PULL" gives "t_APULL". Each type is called at most once per fixture
     * here, so the numbers do not collide.
     */
    static Map<String, Object> call(DcFixture f, String type, int maxCount, Map<String, Object> body) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_dc_schema");
        String number = f.tag + "_A" + type;
        api.set("number", number);
        api.set("name", number);
        api.set("enable", "1");
        api.set("type", type);
        // Only the PULL case passes a non-zero max_count. EXECUTE passes 0 and still writes all
        // source rows.
        api.set("max_count", maxCount);
        api.set("schema", f.schema);
        SaveServiceHelper.save(new DynamicObject[] { api });
        // The body goes to the registered service URL, and the API record is selected by the
        // api_number query parameter.
        return OpenApiRegistry.invoke(IntegrateSchemaApiDispatcher.ISC_SCHEMA_API_SERVICE_URL + "?api_number=" + number, body);
    }

    /**
     * Rows go under "data" in the order given.
     */
    static Map<String, Object> data(Object... rows) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("data", Arrays.asList(rows));
        return body;
    }

    static Map<String, Object> row(long id, String number, String name) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("fid", id);
        m.put("fnumber", number);
        m.put("fname", name);
        return m;
    }

    @Test
    public void pushWritesMappedRowsToTarget() {
        DcFixture f = fixture();
        // One pushed row gives exactly one target row, with the mapped name and the constant
        // fcode.
        Map<String, Object> r = call(f, "PUSH", 0, data(row(31, "S01", "Pushed")));
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        List<Map<String, Object>> rows = f.targetRows();
        assertEquals(1, rows.size());
        assertEquals("Pushed", rows.get(0).get("fname"));
        assertEquals("K", rows.get(0).get("fcode"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void transferAndPullOnlyTranslateExecuteWrites() {
        DcFixture f = fixture();
        // TRANSFER returns the converted rows in "data" but leaves the target empty.
        Map<String, Object> r = call(f, "TRANSFER", 0, data(row(41, "T01", "Moved")));
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        List<Map<String, Object>> out = (List<Map<String, Object>>) r.get("data");
        assertEquals(1, out.size());
        assertEquals("K", out.get(0).get("fcode"), String.valueOf(out));
        assertEquals(0, f.targetRows().size());

        f.srcRow(51, "U01", "First", null);
        f.srcRow(52, "U02", "Second", null);
        f.srcRow(53, "U03", "Third", null);
        // The body is empty because PULL reads from the source. Three source rows with max_count 2
        // give two returned rows, and nothing is written to the target.
        r = call(f, "PULL", 2, new LinkedHashMap<String, Object>());
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals(2, ((List<?>) r.get("data")).size(), String.valueOf(r));
        assertEquals(0, f.targetRows().size());

        // EXECUTE reads all three source rows and writes them, so a max_count of 0 here does not
        // cap the count at zero.
        r = call(f, "EXECUTE", 0, new LinkedHashMap<String, Object>());
        assertEquals(Boolean.TRUE, r.get("status"), String.valueOf(r));
        assertEquals(3, f.targetRows().size());
    }
}
