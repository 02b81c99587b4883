/*
 * Verifies timed API calls on a script API that records logs. The API is run once directly by
 * ApiTimerTask, then repeatedly by a per-second cron after enableTrigger. It must leave no jobs
 * after disableTrigger. scriptApi and logs are shared with the event trigger test.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ApiTimerTask;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按定时调用API——宿主任务 ApiTimerTask 调用API；启用定时方案后由 ApiCronJob 按 cron 调用，停用后不再调用。
 */
public class ApiTimerTriggerUtilTest extends HostTestBase {

    /** 记录调用日志的脚本API，返回其ID */
    static long scriptApi(String script) {
        // Declares one string input a and one string output r. record_log makes calls leave rows
        // in isc_apic_log, which logs counts by state.
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
        String number = "t3api" + System.nanoTime();
        api.set("number", number);
        api.set("name", number);
        api.set("enable", "1");
        api.set("record_log", true);
        api.set("script_tag", script);
        DynamicObject in = api.getDynamicObjectCollection("inputs").addNew();
        in.set("input_field", "a");
        in.set("input_data_type", "string");
        DynamicObject out = api.getDynamicObjectCollection("outputs").addNew();
        out.set("output_field", "r");
        out.set("output_data_type", "string");
        SaveServiceHelper.save(new DynamicObject[] { api });
        return api.getLong("id");
    }

    static int logs(long apiId, String state) {
        // The API ID is compared as a string, together with the requested state.
        return QueryServiceHelper.query("isc_apic_log", "id", new QFilter[] {
                new QFilter("api", "=", String.valueOf(apiId)), new QFilter("state", "=", state) }).size();
    }

    @Test
    public void timerCallsApiByTaskAndByCronUntilDisabled() throws Exception {
        long apiId = scriptApi("r = 'timer';");
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_call_api_by_timer");
        trigger.set("api_type", "isc_apic_script");
        trigger.set("api_id", apiId);
        SaveServiceHelper.save(new DynamicObject[] { trigger });
        long triggerId = trigger.getLong("id");

        // Runs the task directly in this thread with the trigger ID as its only parameter, so
        // exactly one log row is expected.
        new ApiTimerTask().execute(RequestContext.get(), Collections.<String, Object> singletonMap("apiTriggerId", triggerId));
        assertEquals(1, logs(apiId, "S"));

        long now = System.currentTimeMillis();
        // Cron fields start with seconds, so "* * * * * ?" fires every second inside a window from
        // one minute ago to one hour ahead.
        ApiTimerTriggerUtil.enableTrigger(String.valueOf(triggerId), "t3", null,
                new TimerParam("* * * * * ?", new Timestamp(now - 60000), new Timestamp(now + 3600000)));
        // Polls up to 100 times at 100 ms, about 10 s, for a second log row.
        for (int i = 0; i < 100 && logs(apiId, "S") < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(logs(apiId, "S") >= 2);
        // Disabling waits until no job owned by this trigger is running; afterwards no job with
        // that owner may remain.
        while (JobEngine.existsRunningJobWithOwnerId(triggerId)) {
            Thread.sleep(50);
        }
        ApiTimerTriggerUtil.disableTrigger(String.valueOf(triggerId));
        assertTrue(JobEngine.getJobsWithOwnerId(triggerId).isEmpty());
    }

    @Test
    public void rejectsInvalidCron() {
        // 61 is outside the 0–59 second range, and null is refused too.
        assertThrows(IscBizException.class, () -> ApiTimerTriggerUtil.checkCron("61 * * * * ?"));
        assertThrows(IscBizException.class, () -> ApiTimerTriggerUtil.checkCron(null));
    }
}
