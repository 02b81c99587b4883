/*
 * Exercises solution packages against the host database. solutionWith creates a solution record
 * and runs UpdateRefResourceJob to fill its main and reference resource rows, and bill reads the
 * deploy bill that SolutionUtil.selectDeploy writes. The deploy tests delete or corrupt local
 * state first, so the job's effect can be checked on both the resource and the bill. The compare
 * tests build an isc_resource_compare record by hand, with main_res_time a day before or after
 * now, and check the operation SolutionResourceCompareJob assigns to each row. Every job is
 * awaited through CheckHealthJobTest.await, and its remark serves as the assertion message.
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilderTest;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.platform.core.resource.backup.PushJobTest;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 方案包：计算主资源的引用资源，部署选中的主资源（连同依赖）；不在方案包中的资源不能部署。
 */
public class SolutionUtilTest extends HostTestBase {

    /**
     * Creates a solution with ms as its only main resource and lets UpdateRefResourceJob compute
     * the references. It returns the solution reloaded from the database, because the job writes
     * the resource rows there and the in-memory object does not have them.
     */
    static DynamicObject solutionWith(DynamicObject ms) throws Exception {
        // The main resource is a metadata schema and its reference is a data source, so both
        // object types are prepared before the job needs them.
        PushJobTest.objectType("isc_metadata_schema");
        PushJobTest.objectType("isc_data_source");
        DynamicObject solution = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
        // nanoTime keeps the number distinct across tests and repeated runs; the name simply
        // reuses it.
        solution.set("number", "t6sol_" + System.nanoTime());
        solution.set("name", solution.getString("number"));
        solution.set("version", "1.0");
        SaveServiceHelper.save(new DynamicObject[] {solution});

        Map<String, Object> main = new LinkedHashMap<String, Object>();
        // The pk is passed as a string, the same form the compare rows use for main_res_pk.
        main.put("main_res_pk", String.valueOf(ms.getPkValue()));
        main.put("main_res_type", "isc_metadata_schema");
        main.put("main_res_number", ms.getString("number"));
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("id", solution.getPkValue());
        p.put("main_resources", Collections.singletonList(main));
        // The job takes its whole parameter as one JSON string: the solution id plus the list of
        // main resources.
        long job = JobEngine.submit(new UpdateRefResourceJob("t6 refs", Json.toString(p)));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(job), CheckHealthJobTest.remark(job));
        return BusinessDataServiceHelper.loadSingle(solution.getPkValue(), "isc_solution_center_m");
    }

    /** 方案包部署单（即导入单）的进度、状态与说明 */
    static DynamicObject bill(DynamicObject solution) {
        // Bills are matched by resid, which holds the solution pk as a string.
        return QueryServiceHelper.queryOne("isc_dts_solution_deploy", "id,progress,state,remark",
                new QFilter[] {new QFilter("resid", "=", String.valueOf(solution.getPkValue()))});
    }

    @Test
    public void refsAreComputedAndSelectedResourceIsDeployed() throws Exception {
        DynamicObject ms = MetaApiDocBuilderTest.schema();
        DynamicObject solution = solutionWith(ms);
        DynamicObjectCollection mains = solution.getDynamicObjectCollection("main_resources");
        DynamicObjectCollection refs = solution.getDynamicObjectCollection("ref_resources");
        assertEquals(1, mains.size());
        assertEquals(ms.getString("number"), mains.get(0).getString("main_res_number"));
        assertEquals("isc_metadata_schema", mains.get(0).getDynamicObject("main_res_type").getPkValue());
        // The single reference is the schema's group, which the compare test treats as a local
        // data source dependency.
        assertEquals(1, refs.size());
        assertEquals(ms.getDynamicObject("group").getString("number"), refs.get(0).getString("ref_res_number"));
        // res_count is 2: one main resource plus one reference.
        assertEquals(2, solution.getInt("res_count"));

        // 删除本地资源后从方案包部署
        Object pk = ms.getPkValue();
        // Removing the local schema forces the deploy to recreate it from the package content
        // rather than find it already present.
        DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] {new QFilter("id", "=", pk)});
        // Only the schema's pk is selected; the trailing false matches the refOverride=false case
        // checked below.
        long jobId = SolutionUtil.selectDeploy(solution.getLong("id"), Collections.singletonList(String.valueOf(pk)), true, false);
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(jobId), CheckHealthJobTest.remark(jobId));
        // The schema is loaded by its original pk, so the deploy is expected to restore it under
        // the same id.
        DynamicObject back = BusinessDataServiceHelper.loadSingle(pk, "isc_metadata_schema");
        assertEquals(ms.getString("number"), back.getString("number"));
        // 已存在的引用资源不覆盖（refOverride=false）时忽略
        String summary = CheckHealthJobTest.remark(jobId);
        // One success is the schema and one ignored item is the group that already exists locally.
        assertTrue(summary.contains("成功：1") && summary.contains("忽略：1"), summary);
        DynamicObject bill = bill(solution);
        // Progress and state are joined so a single assertion reports both values on failure.
        assertEquals("IMPORTED/SUCCESS", bill.getString("progress") + "/" + bill.getString("state"));
        assertTrue(bill.getString("remark").contains("成功：1，忽略：1；失败：0"), bill.getString("remark"));
    }

    /** 资源导入失败：部署单记下失败数，失败的资源行记下错误 */
    @Test
    public void failedResourceIsCountedOnTheBill() throws Exception {
        DynamicObject ms = MetaApiDocBuilderTest.schema();
        DynamicObject solution = solutionWith(ms);
        // Writes a marker into the start of the modifytime value inside the stored main-resource
        // content for this solution (fid is the solution pk). The import of that resource then
        // fails, and the marker shows up in the error text.
        DB.execute(DBRoute.of("ISCB"), "UPDATE t_isc_solution_mr SET fcontent_tag = replace(fcontent_tag, '\"modifytime\":\"', '\"modifytime\":\"broken') WHERE fid = ?", new Object[] {solution.getPkValue()});
        long jobId = SolutionUtil.selectDeploy(solution.getLong("id"), Collections.singletonList(String.valueOf(ms.getPkValue())), true, false);
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(jobId), CheckHealthJobTest.remark(jobId));
        DynamicObject bill = bill(solution);
        assertTrue(bill.getString("remark").contains("失败：1"), bill.getString("remark"));
        // Import rows of the bill are keyed by the bill id; the first FAILED row's stack trace is
        // read.
        String error = CheckHealthJobTest.column("SELECT fstack_trace FROM t_iscb_dts_imp_mrs2 WHERE fid = ? AND fstate = 'FAILED'", bill.getLong("id")).get(0);
        assertTrue(error.contains("broken"), error);
    }

    @Test
    public void compareMarksChangedAndUnchangedResources() throws Exception {
        DynamicObject changed = MetaApiDocBuilderTest.schema();
        DynamicObject type = PushJobTest.objectType("isc_metadata_schema");
        DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_resource_compare");
        DynamicObject a = comp.getDynamicObjectCollection("main_resources").addNew();
        a.set("main_res_type", type);
        a.set("main_res_pk", String.valueOf(changed.getPkValue()));
        a.set("main_res_number", changed.getString("number"));
        // A recorded time a day before now makes the local schema look modified after packaging,
        // and the test expects UPDATE for it.
        a.set("main_res_time", new java.sql.Timestamp(System.currentTimeMillis() - 86400000L));
        DynamicObject same = MetaApiDocBuilderTest.schema();
        DynamicObject b = comp.getDynamicObjectCollection("main_resources").addNew();
        b.set("main_res_type", type);
        b.set("main_res_pk", String.valueOf(same.getPkValue()));
        b.set("main_res_number", same.getString("number"));
        // A recorded time a day ahead makes the local copy look no newer than the package, and the
        // test expects IGNORE.
        b.set("main_res_time", new java.sql.Timestamp(System.currentTimeMillis() + 86400000L));
        SaveServiceHelper.save(new DynamicObject[] {comp});

        // The compare job needs only the record id in its JSON parameter.
        long job = JobEngine.submit(new SolutionResourceCompareJob("t6 compare", "{\"id\":" + comp.getPkValue() + "}"));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(job), CheckHealthJobTest.remark(job));
        DynamicObject result = BusinessDataServiceHelper.loadSingle(comp.getPkValue(), "isc_resource_compare");
        assertEquals("COMPARED", result.getString("progress"));
        Map<String, String> ops = new LinkedHashMap<String, String>();
        // Keyed by number so the assertions do not depend on the row order the job leaves.
        for (DynamicObject row : result.getDynamicObjectCollection("main_resources")) {
            ops.put(row.getString("main_res_number"), row.getString("main_importing_operation"));
        }
        assertEquals("UPDATE", ops.get(changed.getString("number")), ops.toString());
        assertEquals("IGNORE", ops.get(same.getString("number")), ops.toString());
        // 本地依赖的数据源作为新增的引用资源
        Map<String, String> refs = new LinkedHashMap<String, String>();
        for (DynamicObject row : result.getDynamicObjectCollection("ref_resources")) {
            refs.put(row.getString("ref_res_number"), row.getString("ref_importing_operation"));
        }
        // The group data source is not among the main resources, so it appears as a reference to
        // be inserted.
        assertEquals("INSERT", refs.get(changed.getDynamicObject("group").getString("number")), refs.toString());
    }

    /** 本地已删除的主资源：比较任务照常完成，该行标记为删除 */
    @Test
    public void compareMarksLocallyDeletedResourceForDelete() throws Exception {
        DynamicObject gone = MetaApiDocBuilderTest.schema();
        // Deleted before the compare record is built, so the row points to a resource that no
        // longer exists locally.
        DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] {new QFilter("id", "=", gone.getPkValue())});
        DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_resource_compare");
        DynamicObject a = comp.getDynamicObjectCollection("main_resources").addNew();
        a.set("main_res_type", PushJobTest.objectType("isc_metadata_schema"));
        a.set("main_res_pk", String.valueOf(gone.getPkValue()));
        a.set("main_res_number", gone.getString("number"));
        a.set("main_res_time", new java.sql.Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] {comp});

        long job = JobEngine.submit(new SolutionResourceCompareJob("t6 compare", "{\"id\":" + comp.getPkValue() + "}"));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(job), CheckHealthJobTest.remark(job));
        DynamicObject result = BusinessDataServiceHelper.loadSingle(comp.getPkValue(), "isc_resource_compare");
        assertEquals("COMPARED", result.getString("progress"));
        assertEquals("DELETE", result.getDynamicObjectCollection("main_resources").get(0).getString("main_importing_operation"));
    }

    @Test
    public void resourceOutsideTheSolutionIsRefused() throws Exception {
        DynamicObject solution = solutionWith(MetaApiDocBuilderTest.schema());
        // "123" is not a resource of this solution, so selectDeploy throws instead of returning a
        // job id.
        assertThrows(IscBizException.class,
                () -> SolutionUtil.selectDeploy(solution.getLong("id"), Collections.singletonList("123"), true, true));
    }
}
