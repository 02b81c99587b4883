/*
 * Exercises DataCopyOpenApi.syncExecute with a trigger that declares a run parameter code and a
 * filter fcode = code. fixture() gives two source rows with codes x and y, so passing code x must
 * copy only the first. The second test adds a mutex name to the trigger and expects the call to be
 * refused before anything is copied.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;

/**
 * 数据集成开放接口：同步执行时运行参数进入启动方案的过滤条件，只复制符合条件的行；设置了互斥标志的方案禁止同步执行。
 */
public class DataCopyOpenApiTest extends HostTestBase {

    static DcFixture fixture() {
        DcFixture f = new DcFixture();
        f.srcRow(1, "F01", "Kept", "x");
        f.srcRow(2, "F02", "Skipped", "y");
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"), DcFixture.map("fcode", "fcode"));
        // Batch size 1 and one thread. The trigger is then extended with a parameter and a filter
        // entry and saved again.
        f.trigger(1, 1);
        DynamicObject p = f.trigger.getDynamicObjectCollection("params_entryentity").addNew();
        p.set("params_name", "code");
        p.set("params_label", "code");
        p.set("params_data_type", "string");
        DynamicObject c = f.trigger.getDynamicObjectCollection("filter_entries").addNew();
        c.set("filter_column", "fcode");
        // Links the filter value to the run parameter named code declared above.
        c.set("filter_compare", "=");
        c.set("filter_value_var", "code");
        SaveServiceHelper.save(new DynamicObject[] { f.trigger });
        return f;
    }

    @Test
    public void syncExecuteFiltersByRunParameters() {
        DcFixture f = fixture();
        Map<String, Object> params = new HashMap<String, Object>();
        // x matches source row F01 only.
        params.put("code", "x");
        Map<String, Object> r = DataCopyOpenApi.syncExecute(f.trigger.getString("number"), params);
        assertEquals(Boolean.TRUE, r.get("success"), String.valueOf(r));
        List<Map<String, Object>> rows = f.targetRows();
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("Kept", rows.get(0).get("fname"));
        // The execution number returned by the call is looked up afterwards and must show state S.
        Map<String, Object> state = DataCopyOpenApi.getExecutionState((String) r.get("execution_number"));
        assertEquals("S", state.get("state"), state.toString());
    }

    @Test
    public void mutexTriggerRefusesSyncExecute() {
        DcFixture f = fixture();
        // The tag makes the mutex name unique to this fixture.
        f.trigger.set("mutex_name", "m" + f.tag);
        SaveServiceHelper.save(new DynamicObject[] { f.trigger });
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", "x");
        Map<String, Object> r = DataCopyOpenApi.syncExecute(f.trigger.getString("number"), params);
        assertEquals(Boolean.FALSE, r.get("success"));
        // The refusal message must contain the word for mutex.
        assertTrue(String.valueOf(r.get("msg")).contains("互斥"), String.valueOf(r));
        // Nothing reaches the target.
        assertEquals(0, f.targetRows().size());
    }
}
