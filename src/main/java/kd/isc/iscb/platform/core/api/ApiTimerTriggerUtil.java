/*
 * Registers, replaces and removes timed runs of an API trigger, using either the integration
 * platform's own cron scheduler (CronJobUtil) or the platform schedule service with sch_job and
 * sch_schedule records. enableTrigger checks the cron expression, then disables any earlier
 * registration in both schedulers before creating the new one, so enabling again replaces the old
 * registration instead of adding a second one. Records for the schedule service take their id from
 * an MD5-based 64-bit hash of the trigger id, and their number is that id with the "iscb-api-"
 * prefix, which is how disableSchedule finds them again. The job record carries the trigger id
 * twice, as a JSON "params" value and as a parameter entry row, and it points at one shared task
 * definition that is created the first time it is needed.
 */
package kd.isc.iscb.platform.core.api;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.task.ApiTimerTask;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

import org.quartz.CronExpression;

public class ApiTimerTriggerUtil {
    private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
    private static final String PARAM_API_TRIGGER_ID = "apiTriggerId";
    private static final String ENTITY_SCH_JOB = "sch_job";
    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";
    private static final String FIELD_NUMBER = "number";
    /**
     * getNumber adds this prefix to the saved job and schedule numbers, and disableSchedule
     * searches by the same prefix, so all three must agree.
     */
    private static final String NUMPREFIX = "iscb-api-";

    /**
     * 使用cron-utils和quartz检查cron表达式是否正确.
     */
    public static void checkCron(String cron) {
        // A null expression is rejected here with its own message, before either parser sees it.
        if (cron == null) {
            throw new IscBizException(ResManager.loadKDString("触发间隔不允许为空", "ApiTimerTriggerUtil_0", "isc-iscb-platform-core"));
        }
        // The expression has to pass both the cron-utils Quartz definition and Quartz's own
        // CronExpression. Any exception from either is wrapped in an IscBizException that quotes
        // the expression.
        try {
            getParser().parse(cron);

            new CronExpression(cron);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("执行计划(cron表达式:%s)不合法,请检查是否编写正确。", "ApiTimerTriggerUtil_6", "isc-iscb-platform-core"), cron), e);
        }
    }

    private static ScheduleManager getScheduleManager() {
        return ServiceFactory.getService(ScheduleManager.class);
    }

    private static CronParser getParser() {
        // A new parser is built on every call, using the Quartz cron dialect so that it matches
        // the CronExpression check.
        return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    }

    public static void enableTrigger(String apiTrigger, String name, String exeJobUser, TimerParam timerParam) {
        checkCron(timerParam.getCron());
        // Both schedulers are cleared whatever the current mode is, so changing the mode does not
        // leave a registration from the other scheduler running.
        disableTrigger(apiTrigger);
        if (CronJobUtil.isIscScheduleEnable()) {
            createScheduleJobByIsc(apiTrigger, name, exeJobUser, timerParam);
        } else {
            DynamicObject job = createJob(apiTrigger, name, exeJobUser);
            // The schedule stores the job's primary key, so the job must be saved before the
            // schedule is built.
            DynamicObject schedule = createSchedule(apiTrigger, (String) job.getPkValue(), name, timerParam);
            getScheduleManager().enableJob((String) job.getPkValue());
            getScheduleManager().enableSchedule((String) schedule.getPkValue());
        }
    }

    private static void createScheduleJobByIsc(String apiTrigger, String name, String exeJobUser, TimerParam timerParam) {
        // The executing user is looked up by user number. If the lookup does not give a positive
        // id, the job runs as the user of the current request.
        long id = D.l(TimerJobUtil.getUserIdByNumber(exeJobUser));
        String jobClass = "isc_call_api_by_timer";
        if (id > 0) {
            CronJobUtil.enable(jobClass, timerParam.getCron(), timerParam.getStart(),
                    timerParam.getEnd(), D.l(apiTrigger), name, id);
        } else {
            CronJobUtil.enable(jobClass, timerParam.getCron(), timerParam.getStart(),
                    timerParam.getEnd(), D.l(apiTrigger), name, D.l(RequestContext.get().getUserId()));
        }
    }


    /**
     * 禁用某个集成云服务编排
     *
     * @param apiTrigger 集成云服务编排参数
     */
    public static void disableTrigger(String apiTrigger) {
        // The cron scheduler entry is keyed by the numeric trigger id, while disableSchedule finds
        // the schedule-service records by their derived number. Both steps run on every call.
        CronJobUtil.disable(D.l(apiTrigger));
        disableSchedule(apiTrigger);
    }


    private static void disableSchedule(String apiTrigger) {
        String number = getNumber(getMd5Id(apiTrigger));
        // One filter serves both lookups because the job and the schedule are saved under the same
        // number.
        QFilter[] qfs = QFilterUtil.builder().put(FIELD_NUMBER, "=", number).build();
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_SCHEDULE, "id", qfs);
        if (schedule != null) {
            // The schedule is renamed with an "abandoned, delete manually" notice and saved before
            // it is disabled. The record itself stays in place.
            schedule.set("name", ResManager.loadKDString("此任务由集成云后台创建，此任务已废弃，严禁启用，请人工删除。", "ApiTimerTriggerUtil_3", "isc-iscb-platform-core"));
            ExecutionData.execute(schedule, "save", CommonUtil.getSkipPermissionOption());
            getScheduleManager().disableSchedule((String) schedule.getPkValue());
        }
        DynamicObject job = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_JOB, "id", qfs);
        if (job != null) {
            getScheduleManager().disableJob((String) job.getPkValue());
        }
    }


    /**
     * 创建并保存调度计划
     *
     * @param apiTriggerId 集成云服务编排参数
     * @param jobId        任务id
     * @param name         任务名称
     * @param timerParam   定时参数
     * @return 调度方案
     */
    public static DynamicObject createSchedule(String apiTriggerId, String jobId, String name, TimerParam timerParam) {
        // getMd5Id always gives the same id for the same trigger id, so every call for one trigger
        // passes the same id to getExistedObject and saves under the same number.
        String id = getMd5Id(apiTriggerId);
        DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_SCHEDULE, id);
        obj.set(FIELD_NUMBER, getNumber(id));
        obj.set("job", jobId);
        obj.set("starttime", timerParam.getStart());
        obj.set("endtime", timerParam.getEnd());
        obj.set("plan", timerParam.getCron());
        obj.set("txtdesc", ResManager.loadKDString("此调度计划由集成云API调度方案自动生成", "ApiTimerTriggerUtil_4", "isc-iscb-platform-core"));
        obj.set("status", "1");
        obj.set("repeatmode", "def");
        obj.set("combdorw", "d");
        obj.set("name", name);
        // The schedule is saved with the option returned by CommonUtil.getSkipPermissionOption,
        // the same option the job save uses.
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }


    /**
     * 创建定时任务
     *
     * @param apiTriggerId API触发id
     * @param name         任务名称
     * @return 任务对象
     */
    public static DynamicObject createJob(String apiTriggerId, String name, String exeJobUser) {
        String id = getMd5Id(apiTriggerId);
        DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_JOB, id);
        // The base fields and the single parameter row are set before the one save at the end.
        addBaseInfo(apiTriggerId, getNumber(id), name, obj, exeJobUser);
        addParamEntry(apiTriggerId, obj);
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }

    private static String getNumber(String id) {
        return NUMPREFIX + id;
    }

    private static String getMd5Id(String apiTriggerId) {
        // The trigger id is hashed as UTF-8 bytes with Hash.md5i64 and the result is written as a
        // decimal string. If that string were "123", the number would be "iscb-api-123".
        return String.valueOf(Hash.md5i64(apiTriggerId.getBytes(StandardCharsets.UTF_8)));
    }

    private static void addBaseInfo(String apiTriggerId, String number, String name, DynamicObject obj, String exeJobUser) {
        obj.set(FIELD_NUMBER, number);
        obj.set("name", name);
        obj.set("jobtype", "BIZ");
        // The job refers to the task definition by its primary key, which createDefine looks up or
        // creates.
        obj.set("taskclassname", createDefine("ISC_API_TIMER_TASK"));// ISC定时调用集成云服务的任务
        obj.set("classname", ApiTimerTask.class.getName());
        TimerJobUtil.setRunJobUser(exeJobUser, obj);
        obj.set("status", 1);
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_API_TRIGGER_ID, apiTriggerId);
        // The params column holds JSON of the form {"apiTriggerId":"<trigger id>"}.
        obj.set("params", JSON.toJSONString(params));
    }

    private static String createDefine(String number) {
        QFilter filter = new QFilter(FIELD_NUMBER, "=", number);
        // sch_taskdefine
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE, "id", new QFilter[]{filter});
        if (task != null) {
            return (String) task.getPkValue();
        }
        task = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
        task.set("id", Hash.mur2base64(UUID.randomUUID()));
        task.set(FIELD_NUMBER, number);
        task.set("name", ResManager.loadKDString("集成云服务编排定时启动任务", "ApiTimerTriggerUtil_5", "isc-iscb-platform-core"));
        task.set("classname", ApiTimerTask.class.getName());
        task.set("appid", "iscb");
        DynamicObjectCollection params = task.getDynamicObjectCollection("paramentry");
        DynamicObject param = new DynamicObject(params.getDynamicObjectType());
        param.set("paramname", PARAM_API_TRIGGER_ID);
        param.set("paramtype", "1");
        params.add(param);
        // This save goes through OperationServiceHelper with default options, and CommonUtil.check
        // inspects its result.
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_TASKDEFINE, new DynamicObject[]{task}, OperateOption.create()));
        return (String) task.getPkValue();
    }


    private static void addParamEntry(String apiTriggerId, DynamicObject obj) {
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // Existing rows are cleared so that a job saved again still holds exactly one apiTriggerId
        // row.
        entries.clear();
        DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
        param.set("paramname", PARAM_API_TRIGGER_ID);
        param.set("paramvalue", apiTriggerId);
        entries.add(param);
    }
}
