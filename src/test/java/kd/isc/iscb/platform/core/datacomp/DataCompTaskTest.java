/*
 * Drives data comparison end to end on DcFixture tables. fixture() puts three source rows and one
 * matching target row in place and builds a schema keyed on fnumber. compare() saves an
 * isc_data_comp record, starts a DataCompTask and polls its execution record until it ends.
 * details() reads the per-row detail table. Each test checks the execution counters and detail
 * rows for one strategy: CheckExist, CheckExist with compensation, CheckConsistency and
 * CheckUpdate.
 */
package kd.isc.iscb.platform.core.datacomp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 数据对比：按集成方案的候选键查找目标中缺失的源数据行并记录明细；开启自动补偿时按方案补写缺失的行；
 * 一致性策略还比较映射字段的值；更新策略按版本表达式找出未更新的行。
 */
public class DataCompTaskTest extends HostTestBase {

    static DcFixture fixture() {
        DcFixture f = new DcFixture();
        f.srcRow(1, "K01", "One", null);
        f.srcRow(2, "K02", "Two", null);
        f.srcRow(3, "K03", "Three", null);
        // The target holds only K01, so K02 and K03 (fid 2 and 3) are the rows reported missing.
        DcFixture.sql("insert into " + f.tarTable + " values (1, 'K01', 'One', null)");
        // fnumber is the candidate key; fid and fname are plain mappings.
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"));
        return f;
    }

    /** tsExpr 不为空时按版本字段 fcode 判断目标是否已更新 */
    static DynamicObject compare(DcFixture f, boolean compensate, String strategy, String tsExpr) throws InterruptedException {
        DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
        if (tsExpr != null) {
            // Both sides read fcode as a string version value, which ts_expr then compares.
            comp.set("src_ts_field", "fcode(string)");
            comp.set("tar_ts_field", "fcode(string)");
            comp.set("ts_expr", tsExpr);
        }
        comp.set("number", f.tag + "_C");
        comp.set("name", f.tag + "_C");
        comp.set("data_copy", f.schema);
        comp.set("strategy", strategy);
        comp.set("auto_compensate", compensate);
        SaveServiceHelper.save(new DynamicObject[] { comp });
        comp = BusinessDataServiceHelper.loadSingle(comp.getPkValue(), "isc_data_comp");
        // create returns the execution record whose id the loop below polls.
        DynamicObject exe = DataCompTask.create(comp, null, DataCompTask.InitType.MANUAL);
        DataCompTask.start(exe);
        // Waits up to 30 seconds, querying every 200 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            DynamicObject e = QueryServiceHelper.queryOne("isc_data_comp_exe",
                    "id,state,source_count,tar_no_exist_count,tar_no_syn_count,tar_no_same_count",
                    new QFilter[] { new QFilter("id", "=", exe.getPkValue()) });
            // A state found in the string SPNFX ends the wait; any other state keeps polling.
            if ("SPNFX".indexOf(e.getString("state")) >= 0) {
                return e;
            }
            Thread.sleep(200);
        }
        // A timeout fails the test rather than returning an unfinished record.
        throw new AssertionError("data comparison not finished");
    }

    static List<Map<String, Object>> details(DynamicObject exe) {
        // Ordered by source key, so the first detail is the lowest missing fid.
        return DcFixture.rows("select fsrc_pk, fcompensate_state from t_isc_data_comp_exe_det where fdata_comp_exe = ? order by fsrc_pk",
                exe.getLong("id"));
    }

    @Test
    public void missingTargetRowsAreReported() throws Exception {
        DcFixture f = fixture();
        DynamicObject exe = compare(f, false, "CheckExist", null);
        assertEquals("P", exe.getString("state"));
        assertEquals(3, exe.getInt("source_count"));
        // fid 2 and fid 3 are absent from the target.
        assertEquals(2, exe.getInt("tar_no_exist_count"));
        List<Map<String, Object>> det = details(exe);
        assertEquals(2, det.size(), String.valueOf(det));
        assertEquals("2", String.valueOf(det.get(0).get("fsrc_pk")));
        // Without compensation the target keeps its single row.
        assertEquals(1, f.targetRows().size());
    }

    @Test
    public void autoCompensationCopiesMissingRows() throws Exception {
        DcFixture f = fixture();
        DynamicObject exe = compare(f, true, "CheckExist", null);
        assertEquals(2, exe.getInt("tar_no_exist_count"));
        // Waits up to 20 seconds while any detail row of this execution still has compensation
        // state N.
        long end = System.currentTimeMillis() + 20000;
        while (DcFixture.rows("select 1 from t_isc_data_comp_exe_det where fdata_comp_exe = ? and fcompensate_state = 'N'",
                exe.getLong("id")).size() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);// 对比结果保存后同一后台任务中接着补偿
        }
        List<Map<String, Object>> rows = f.targetRows();
        assertEquals(3, rows.size(), String.valueOf(rows));
        // Rows are ordered by fnumber, so index 2 is K03, written by compensation.
        assertEquals("Three", rows.get(2).get("fname"));
        for (Map<String, Object> d : details(exe)) {
            // Every detail row must have reached compensation state S.
            assertEquals("S", d.get("fcompensate_state"), String.valueOf(d));
        }
    }

    /** 一致性对比：目标缺失的行与映射字段值不同的行分别计数并记录明细 */
    @Test
    public void consistencyStrategyReportsDifferingRows() throws Exception {
        DcFixture f = fixture();
        // K02 now exists with a different fname, so only K03 is missing and K02 differs.
        DcFixture.sql("insert into " + f.tarTable + " values (2, 'K02', 'Changed', null)");
        DynamicObject exe = compare(f, false, "CheckConsistency", null);
        assertEquals(3, exe.getInt("source_count"));
        assertEquals(1, exe.getInt("tar_no_exist_count"));
        assertEquals(1, exe.getInt("tar_no_same_count"));
        List<Map<String, Object>> det = details(exe);
        // Both kinds share the detail table: fid 2 for the differing row, fid 3 for the missing
        // one.
        assertEquals(2, det.size(), String.valueOf(det));
        assertEquals("2", String.valueOf(det.get(0).get("fsrc_pk")));
        assertEquals("3", String.valueOf(det.get(1).get("fsrc_pk")));
    }

    /** 更新对比：目标行的版本字段按表达式判断未更新的，计入未更新数 */
    @Test
    public void updateStrategyReportsStaleRows() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "V01", "One", "v2");
        f.srcRow(2, "V02", "Two", "v2");
        // Both rows exist in the target; only fid 2 has an older version.
        DcFixture.sql("insert into " + f.tarTable + " values (1, 'V01', 'One', 'v2'), (2, 'V02', 'Two', 'v1')");
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fcode", "fcode"));
        // The expression holds for fid 1 (v2 == v2) and fails for fid 2 (v2 vs v1), which gives
        // one stale row.
        DynamicObject exe = compare(f, false, "CheckUpdate", "src.fcode == tar.fcode");
        assertEquals(2, exe.getInt("source_count"));
        assertEquals(0, exe.getInt("tar_no_exist_count"));
        assertEquals(1, exe.getInt("tar_no_syn_count"));
        List<Map<String, Object>> det = details(exe);
        assertEquals(1, det.size(), String.valueOf(det));
        assertEquals("2", String.valueOf(det.get(0).get("fsrc_pk")));
    }
}
