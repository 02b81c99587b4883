/*
 * Runs the resource health-check job with every item listed in the checkitems.json resource and
 * checks that the job completes, each item is listed, and a deliberately risky trigger appears
 * under two risks. A job naming an unregistered item must fail. await, remark and column are
 * public helpers other job tests use to wait on t_isc_job_inst and read single-column query
 * results.
 */
package kd.isc.iscb.platform.core.rc.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 健康度检测：全部检测项跑完，风险资源记入检测结果；未注册的检测项使任务失败。
 */
public class CheckHealthJobTest extends HostTestBase {

    /** 等任务结束；读任务表的状态（不调 getProgress：它在任务刚出队时会触发重新装载任务） */
    public static JobState await(long jobId) throws InterruptedException {
        // The deadline is 60 seconds. The loop polls every 100 ms while the state is waiting or
        // running, and returns whatever state it last read, which may still be running.
        long end = System.currentTimeMillis() + 60000;
        JobState s = state(jobId);
        while ((s.isWaiting() || s == JobState.RUNNING) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            s = state(jobId);
        }
        return s;
    }

    /** 任务表上的备注：完成时是任务汇总，失败时是错误信息 */
    public static String remark(long jobId) {
        // get(0) throws if no job row has this id.
        return column("SELECT fremark FROM t_isc_job_inst WHERE fid = ?", jobId).get(0);
    }

    static JobState state(long jobId) {
        return JobState.valueOf(column("SELECT fstate FROM t_isc_job_inst WHERE fid = ?", jobId).get(0));
    }

    /**
     * Returns the first column of every row as a string, in result order, and an empty list when
     * nothing matches.
     */
    public static List<String> column(String sql, Object... params) {
        return DB.query(DBRoute.of("ISCB"), sql, params, rs -> {
            List<String> l = new ArrayList<String>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
    }

    @Test
    public void allItemsRunAndRisksAreRecorded() throws Exception {
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        String number = "t6_trg_" + System.nanoTime();
        trigger.set("number", number);
        trigger.set("name", number);
        // An enabled trigger with thread_ubound 8 and no notification setup is what the two checks
        // asserted below report.
        trigger.set("enable", true);
        trigger.set("thread_ubound", 8);
        SaveServiceHelper.save(new DynamicObject[] {trigger});

        Map<String, String> items = new LinkedHashMap<String, String>();
        try (InputStream in = getClass().getResourceAsStream("/iscb/checkitems.json")) {
            JSONArray arr = JSON.parseArray(FileUtil.read(in));
            for (int i = 0; i < arr.size(); i++) {
                // Items are keyed by their index as a string, in file order, and the value is the
                // item number.
                items.put(String.valueOf(i), arr.getJSONObject(i).getString("number"));
            }
        }
        long id = JobEngine.submit(new CheckHealthJob(Json.toString(items), "t6 health"));
        assertEquals(JobState.COMPLETE, await(id), remark(id));

        // The check record's status must read completed.
        assertEquals("已完成", column("SELECT fvalue FROM t_isc_res_check_record WHERE fkey='checkstatus'").get(0));
        // One check list row is expected for each submitted item.
        assertEquals(items.size(), column("SELECT fid FROM t_isc_res_check_list").size());
        assertTrue(column("SELECT fresource_number FROM t_isc_res_check_result WHERE frisk_number='DataCopyTriggerThreadCheck'")
                .contains(number));
        // 没有配置数据集成通知的启动方案
        assertTrue(column("SELECT fresource_number FROM t_isc_res_check_result WHERE frisk_number='DataCopyTriggerNoMsgCheck'")
                .contains(number));
    }

    @Test
    public void unknownItemFailsTheJob() throws Exception {
        // The job must fail, and its remark must name the unknown item.
        long id = JobEngine.submit(new CheckHealthJob("{\"1\":\"t6_no_such_item\"}", "t6 health bad"));
        assertEquals(JobState.FAILED, await(id));
        assertTrue(remark(id).contains("t6_no_such_item"));
    }
}
