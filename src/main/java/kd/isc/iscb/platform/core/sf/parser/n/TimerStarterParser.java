/*
 * Turns a timer start node's settings into a starter that runs a service flow on a cron schedule.
 * parse checks the node map first: start and end times must be present, and the cron text must
 * pass both the Quartz and the cron-utils Quartz parsers. It then converts the times and attaches
 * a TimerFlowStarter to the flow builder. Enabling that starter first disables any earlier
 * schedule for the flow. It then either registers the cron with CronJobUtil or saves and enables a
 * job and a schedule record. Both records share the number "iscb-sf-<flowId>" and an id hashed
 * from the flow id.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.task.SFTimerStarterTask;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DataTypeError;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Hash;

import org.quartz.CronExpression;

/**
 * 解析计时器启动节点
 * 创建后台任务
 */
@SuppressWarnings("unchecked")
public class TimerStarterParser implements NodeParser, Const {
    /**
     * Parameter name used in the job params, the job entry row and the task definition. The value
     * stored under it is the release id, not the flow id.
     */
    private static final String PROP_FLOW_ID = "flowid";
    private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
    private static final String ENTITY_SCH_JOB = "sch_job";
    private static final String FIELD_NUMBER = "number";
    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        validateData(item);
        // flowId comes from the builder attribute and keys every schedule record, while releaseId
        // is the builder's own id and is what the job passes to the task.
        String flowId = D.s(node.getFlowBuilder().getAttribute("flow_id"));
        String releaseId = node.getFlowBuilder().getId();
        String cron = D.s(item.get("cron_expr"));
        String interval = D.s(item.get("interval"));
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // validateData has already rejected null times, so String.valueOf never yields "null"
        // here. Text that does not match the pattern fails in dateStringToStamp.
        Timestamp start = dateStringToStamp(String.valueOf(item.get("start_time")), s);
        Timestamp end = dateStringToStamp(String.valueOf(item.get("end_time")), s);
        String title = node.getFlowBuilder().getTitle();
        String jobUser = D.s(item.get("exe_job_user"));
        FlowStarter starter = new TimerFlowStarter(flowId, releaseId, title, cron, start, end, interval, jobUser);
        ServiceFlowParser.setStarter(node.getFlowBuilder(), starter);
    }

    /**
     * 日期字符串转换成Timestamp
     */
    private Timestamp dateStringToStamp(String dateStr, SimpleDateFormat s) {
        try {
            Date date = s.parse(dateStr);
            return new Timestamp(date.getTime());
        } catch (ParseException e) {
            // A ParseException is rethrown as an INVALID_DATE_STRING error that carries the
            // offending text.
            throw DataTypeError.INVALID_DATE_STRING.create(e, dateStr);
        }
    }

    /**
     * Collects every problem into one buffer instead of stopping at the first, so a single
     * exception lists all missing or invalid fields, prefixed with the node title.
     */
    public static void validateData(Map<String, Object> item) {
        StringBuilder sb = new StringBuilder();
        if (item.get("start_time") == null) {
            sb.append(ResManager.loadKDString("“开始时间”不能为空；",
                    "TimerStarterParser_0", "isc-iscb-platform-core"));
        }
        if (item.get("end_time") == null) {
            sb.append(ResManager.loadKDString("“结束时间”不能为空；",
                    "TimerStarterParser_1", "isc-iscb-platform-core"));
        }
        String cron = (String) item.get("cron_expr");
        if (cron == null) {
            sb.append(ResManager.loadKDString("“触发间隔”不能为空；",
                    "TimerStarterParser_2", "isc-iscb-platform-core"));
        } else
            try {
                // The expression must be accepted by both Quartz CronExpression and the cron-utils
                // Quartz definition. If either throws, the localized message plus the exception's
                // own message is appended.
                new CronExpression(cron);
                getParser().parse(cron);
            } catch (Exception e) {
                sb.append(String.format(
                        ResManager.loadKDString("执行计划(cron表达式:%1$s)不合法,请检查是否编写正确。",
                                "TimerStarterParser_3", "isc-iscb-platform-core"), cron))
                        .append(e.getMessage());
            }
        if (sb.length() > 0) {
            String re = String.format(ResManager.loadKDString("节点[%1$s]中的%2$s",
                    "TimerStarterParser_10", "isc-iscb-platform-core"), item.get("title"), sb);
            throw new KDBizException(re);
        }
    }

    /**
     * Builds a fresh cron-utils parser for the Quartz cron dialect on each call.
     */
    private static CronParser getParser() {
        return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    }

    /**
     * Keeps the values captured at parse time so that enable and disable can recreate or tear down
     * the flow's schedule later without the node map.
     */
    private static class TimerFlowStarter implements FlowStarter {
        private String flowId;
        private String releaseId;
        private String cron;
        private Timestamp startTime;
        private Timestamp endTime;
        private String title;
        private String interval;
        private String jobUser;

        /**
         * Used only by the longer constructor. Called on its own, it leaves jobUser null.
         */
        private TimerFlowStarter(String flowId, String releaseId, String title, String cron,
                                 Timestamp startTime, Timestamp endTime, String interval) {
            this.flowId = flowId;
            this.releaseId = releaseId;
            this.title = title;
            this.cron = cron;
            this.startTime = startTime;
            this.endTime = endTime;
            this.interval = interval;
        }

        private TimerFlowStarter(String flowId, String releaseId, String title, String cron,
                                 Timestamp startTime, Timestamp endTime, String interval,
                                 String jobUser) {
            this(flowId, releaseId, title, cron, startTime, endTime, interval);
            this.jobUser = jobUser;
        }

        public Type getType() {
            return Type.TIMER;
        }

        /**
         * Calling disable first means a repeated enable replaces the flow's schedule rather than
         * adding a second one. The isIscScheduleEnable flag then picks between the CronJobUtil
         * path and the platform job/schedule path.
         */
        public void enable() {
            disable();
            if (CronJobUtil.isIscScheduleEnable()) {
                createIscJob();
            } else {
                // The job is saved before the schedule because the schedule stores the job's
                // primary key.
                DynamicObject job = createSfJob(flowId, releaseId, title, jobUser);
                DynamicObject schedule = createSchedule(flowId, job, startTime, endTime, cron, title, interval);
                ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
                // The job is enabled before its schedule.
                scheduleManager.enableJob((String) job.getPkValue());
                scheduleManager.enableSchedule((String) schedule.getPkValue());
            }
        }

        private void createIscJob() {
            // The configured run user is looked up by number. If that does not give a positive id,
            // the job is registered under the current request's user instead.
            long creator = D.l(TimerJobUtil.getUserIdByNumber(jobUser));
            if (creator > 0) {
                CronJobUtil.enable("isc_service_flow", cron, startTime, endTime, D.l(flowId), title, creator);
            } else {
                CronJobUtil.enable("isc_service_flow", cron, startTime, endTime, D.l(flowId), title,
                        D.l(RequestContext.get().getUserId()));
            }
        }

        /**
         * Both the platform records and the CronJobUtil registration are turned off whichever mode
         * is active, so switching modes leaves no old trigger running.
         */
        public void disable() {
            disableJobSchedule(getNumber(flowId));
            CronJobUtil.disable(D.l(flowId));
        }
    }

    /**
     * The same number is written to both the job and the schedule, which lets disableJobSchedule
     * find both with a single filter.
     */
    private static String getNumber(String flowId) {
        return "iscb-sf-" + flowId;
    }

    private static DynamicObject createSchedule(String flowId, DynamicObject job, Timestamp start,
                                                Timestamp end, String cron, String name,
                                                String interval) {
        // The id is a 64-bit MD5-based hash of the flow id's UTF-8 bytes, so every enable for one
        // flow resolves to the same schedule id. The job uses the same value in its own entity.
        String id = String.valueOf(Hash.md5i64(flowId.getBytes(StandardCharsets.UTF_8)));
        DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_SCHEDULE, id);
        obj.set("number", getNumber(flowId));
        obj.set("job", job.getPkValue());
        obj.set("starttime", start);
        obj.set("endtime", end);
        obj.set("plan", cron);
        obj.set("txtdesc", ResManager.loadKDString(
                "此调度计划由集成云服务编排程序自动生成",
                "TimerStarterParser_7", "isc-iscb-platform-core"));
        obj.set("status", "1");
        // An interval of "0" leaves the schedule detail unset. Any other value, null included, is
        // passed to setScheduleDetail.
        if (!"0".equals(interval)) {
            DataCopyTaskUtil.setScheduleDetail(obj, interval);
        }
        obj.set("combdorw", "d");
        obj.set("name", name);
        // Saved through ExecutionData with the option that skips permission checks, as are the
        // other records written here.
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }

    private static DynamicObject createSfJob(String flowId, String releaseId, String name,
                                             String jobUser) {
        String id = String.valueOf(Hash.md5i64(flowId.getBytes(StandardCharsets.UTF_8)));
        DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_JOB, id);
        obj.set(FIELD_NUMBER, getNumber(flowId));
        obj.set("jobtype", "BIZ");
        // taskclassname holds the primary key of the shared task definition, which is created on
        // the first call.
        obj.set("taskclassname", createServiceFlowTaskDefine("ISC_SF_TIMER_TASK"));
        obj.set("classname", SFTimerStarterTask.class.getName());
        TimerJobUtil.setRunJobUser(jobUser, obj);
        obj.set("status", 1);
        Map<String, Object> params = new HashMap<>();
        // The release id is stored twice: as the JSON text {"flowid": releaseId} in params, and as
        // a single entry row.
        params.put(PROP_FLOW_ID, releaseId);
        obj.set("params", JSON.toJSONString(params));
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // The entry rows are cleared first so that saving an existing job again does not pile up
        // duplicate flowid rows.
        entries.clear();
        DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
        param.set("paramname", PROP_FLOW_ID);
        param.set("paramvalue", releaseId);
        entries.add(param);
        obj.set("name", name);
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }

    /**
     * Looks up the schedule and the job by their shared number; either one may be absent and is
     * then skipped. A found schedule is disabled, renamed to a warning that it is obsolete and
     * must be deleted by hand, and saved. A found job is only disabled.
     */
    private static void disableJobSchedule(String number) {
        QFilter[] qfs = QFilterUtil.builder().put(FIELD_NUMBER, "=", number).build();
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_SCHEDULE, "id", qfs);
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        if (schedule != null) {
            scheduleManager.disableSchedule((String) schedule.getPkValue());
            schedule.set("name",
                    ResManager.loadKDString("此任务由集成云后台创建，此任务已废弃，严禁启用，请人工删除。",
                            "TimerStarterParser_8", "isc-iscb-platform-core"));
            ExecutionData.execute(schedule, "save", CommonUtil.getSkipPermissionOption());
        }
        DynamicObject job = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_JOB, "id", qfs);
        if (job != null) {
            scheduleManager.disableJob((String) job.getPkValue());
        }
    }

    /**
     * Returns the id of the task definition with this number, creating it only if none exists. A
     * new definition gets an id from a murmur hash of a random UUID and one parameter row, flowid
     * of type "1".
     */
    private static String createServiceFlowTaskDefine(String number) {
        QFilter filter = new QFilter(FIELD_NUMBER, "=", number);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE, "id", new QFilter[]{filter});
        if (task != null)
            return (String) task.getPkValue();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
        obj.set("id", Hash.mur2base64(UUID.randomUUID()));
        obj.set(FIELD_NUMBER, number);
        obj.set("name", ResManager.loadKDString("集成云服务编排定时启动任务",
                "TimerStarterParser_9", "isc-iscb-platform-core"));
        obj.set("classname", SFTimerStarterTask.class.getName());
        obj.set("appid", "iscb");
        DynamicObjectCollection params = obj.getDynamicObjectCollection("paramentry");
        DynamicObject param = new DynamicObject(params.getDynamicObjectType());
        param.set("paramname", PROP_FLOW_ID);
        param.set("paramtype", "1");
        params.add(param);
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return (String) obj.getPkValue();
    }
}
