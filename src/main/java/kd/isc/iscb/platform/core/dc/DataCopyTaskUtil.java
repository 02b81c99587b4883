/*
 * Sets up and tears down the timed runs of data copy triggers and keeps their source-system event
 * bindings and execution records current. createJobSchedule first calls disableJobSchedule and
 * then takes one of two routes. When CronJobUtil reports ISC scheduling as enabled, it registers a
 * cron with CronJobUtil. Otherwise it builds sch_job and sch_schedule records, enables them
 * through ScheduleManager and saves their ids back on the trigger. The cron comes from the
 * trigger's "schedule" text, checked by checkCron, or is built from its "interval" code and start
 * hour. attachEvents and detachEvents open the source data source's connection with a resource
 * license pushed. updateDataCopyExecution writes run statistics with direct SQL.
 */
package kd.isc.iscb.platform.core.dc;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

import org.quartz.CronExpression;

public class DataCopyTaskUtil {
    private static final String TXTDESC = "txtdesc";
    private static final String CYCLENUM = "cyclenum";
    private static final String REPEATMODE = "repeatmode";
    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";
    private static final String STATUS = "status";
    private static final String ENTITY_SCH_JOB = "sch_job";
    private static final String TRIGGER = "trigger";
    private static final String ID = "id";
    private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
    private static final String ISC_DATA_COPY_TASK = "ISC_DATA_COPY_TASK";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    /**
     * Returns the primary key of the sch_taskdefine record numbered ISC_DATA_COPY_TASK. It creates
     * and saves that record only when the lookup finds none, so later calls reuse the first one.
     */
    public static String createDataCopyTaskDefine() {
        QFilter filter = new QFilter(NUMBER, "=", ISC_DATA_COPY_TASK);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE, ID, new QFilter[] { filter });
        if (obj != null) {
            return (String) obj.getPkValue();
        }
        return innerCreateDataCopyTaskDefine(ISC_DATA_COPY_TASK);
    }

    /**
     * Builds a task definition with an id hashed from a random UUID and the DataCopyTask class. It
     * has one "trigger" parameter entry of type "1". The record is saved with permission checks
     * skipped, and its primary key, the id set here, is returned.
     */
    private static String innerCreateDataCopyTaskDefine(String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
        obj.set(ID, Hash.mur2base64(UUID.randomUUID()));
        obj.set(NUMBER, number);
        obj.set("name", ResManager.loadKDString("集成云数据复制任务", "DataCopyTaskUtil_0", "isc-iscb-platform-core"));
        obj.set("classname", DataCopyTask.class.getName());
        obj.set("appid", "iscb");

        DynamicObjectCollection params = obj.getDynamicObjectCollection("paramentry");
        DynamicObject param = new DynamicObject(params.getDynamicObjectType());
        param.set("paramname", TRIGGER);
        param.set("paramtype", "1");
        params.add(param);

        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return (String) obj.getPkValue();
    }

    /**
     * Loads the record of the given entity when a row with this id exists. Otherwise it returns a
     * new, unsaved object with only the id set, so the caller must save it. The existence filter
     * compares the id as a string.
     */
    public static DynamicObject getExistedObject(String entityName, Object id) {
        if (QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter(ID, "=", String.valueOf(id)) })) {
            return BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        obj.set(ID, id);
        return obj;
    }

    /**
     * Creates or updates the sch_job record for a trigger and saves it. Without a stored
     * job_define_id, the id is an MD5-based 64-bit hash of the trigger's primary key. Repeated
     * calls for one trigger therefore reach the same record, and createSchedule derives the same
     * value for its schedule.
     */
    private static DynamicObject createJob(DynamicObject trigger) {

        String id = D.s(trigger.get("job_define_id"));
        if (id == null) {
            id = String.valueOf(Hash.md5i64(trigger.getPkValue().toString().getBytes(StandardCharsets.UTF_8)));
        }

        DynamicObject obj = getExistedObject(ENTITY_SCH_JOB, id);
        String number = "iscb-" + trigger.getString(NUMBER);
        obj.set(NUMBER, number);
        obj.set("jobtype", "BIZ");
        // Calling createDataCopyTaskDefine here makes sure the task definition exists before the
        // job refers to its key.
        obj.set("taskclassname", DataCopyTaskUtil.createDataCopyTaskDefine());
        obj.set("classname", DataCopyTask.class.getName());

        TimerJobUtil.setRunJobUser(trigger.getString("exe_job_user"), obj);
        obj.set(STATUS, "1");
        Map<String, Object> params = new HashMap<>();
        params.put(TRIGGER, trigger.getPkValue());
        obj.set("params", JSON.toJSONString(params));

        // A reused job may still hold old parameter rows, so they are cleared first and the job
        // keeps exactly one "trigger" entry.
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        entries.clear();
        DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
        param.set("paramname", TRIGGER);
        param.set("paramvalue", trigger.getPkValue().toString());
        entries.add(param);

        obj.set("name", trigger.get(NAME));
        obj.set("runbylang", RequestContext.get().getLang());

        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }

    /**
     * Returns null when the trigger has no linked job. Otherwise it saves the job with status "0"
     * and also asks ScheduleManager to disable it, so the stored status and the scheduler agree.
     */
    private static DynamicObject disableJob(DynamicObject trigger) {
        DynamicObject job = trigger.getDynamicObject("job_define");
        if (job == null) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(job.getPkValue(), ENTITY_SCH_JOB);
        obj.set(STATUS, "0");
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob((String) job.getPkValue());
        return obj;
    }

    /**
     * Any existing schedule is disabled before a new one is made, so a changed trigger does not
     * keep running on its old plan.
     */
    public static void createJobSchedule(DynamicObject trigger) {
        disableJobSchedule(trigger);
        if (CronJobUtil.isIscScheduleEnable()) {
            createScheduleJobByIsc(trigger);
        } else {
            // The job is built first because the schedule stores the job's primary key. The
            // enabled job and schedule ids are written to the trigger, the trigger is saved, and
            // the operation result goes to CommonUtil.check.
            DynamicObject job = createJob(trigger);
            DynamicObject schedule = createSchedule(trigger, job);
            ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.enableJob((String) job.getPkValue());
            scheduleManager.enableSchedule((String) schedule.getPkValue());
            trigger.set("job_define", job.getPkValue());
            trigger.set("job_schedule", schedule.getPkValue());

            CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_data_copy_trigger",
                    new DynamicObject[] { trigger }, OperateOption.create()));
        }
    }

    /**
     * Uses the trigger's cron text when present and validates it. When it is blank, a cron is
     * derived from the interval and start time instead.
     */
    private static void createScheduleJobByIsc(DynamicObject trigger) {
        String cron = trigger.getString("schedule");
        if (StringUtil.isEmpty(cron)) {
            cron = buildCronByInterval(trigger);
        } else {
            checkCron(cron);
        }
        String job_user = trigger.getString("exe_job_user");
        // The run is owned by the user whose number is in exe_job_user. If that lookup does not
        // yield a positive id, the current request user becomes the creator.
        long creator = D.l(TimerJobUtil.getUserIdByNumber(job_user));
        if (creator > 0) {
            CronJobUtil.enable("isc_data_copy_trigger", cron, D.t(trigger.get("validated_time")),
                    D.t(trigger.get("expired_time")), trigger.getLong("id"), trigger.getString(NAME), creator);
        } else {
            CronJobUtil.enable("isc_data_copy_trigger", cron, D.t(trigger.get("validated_time")),
                    D.t(trigger.get("expired_time")), trigger.getLong("id"), trigger.getString(NAME),
                    D.l(RequestContext.get().getUserId()));
        }
    }

    /**
     * validated_time must be a Timestamp or null, because the start time is cast to Timestamp. A
     * null value becomes one day before now through getStartTime.
     */
    private static String buildCronByInterval(DynamicObject trigger) {
        long startTime = ((Timestamp) getStartTime(trigger)).getTime();
        TimeSpan timeSpan = getTimeSpan(startTime);
        String interval = D.s(trigger.get("interval"));
        return buildCron(interval, timeSpan);
    }

    /**
     * Only triggers of type "auto" are affected. For them it disables the platform schedule, the
     * platform job and the CronJobUtil entry, so whichever route created them is cleaned up.
     */
    public static void disableJobSchedule(DynamicObject trigger) {
        if ("auto".equals(trigger.get("trigger_type"))) {
            disableSchedule(trigger);
            disableJob(trigger);
            CronJobUtil.disable(trigger.getLong("id"));
        }
    }

    /**
     * Builds and saves the sch_schedule record. Its id comes from job_schedule_id or the same
     * trigger-key hash that createJob uses, and it spans from the trigger's validity start to its
     * expiry.
     */
    private static DynamicObject createSchedule(DynamicObject trigger, DynamicObject job) {

        String id = D.s(trigger.get("job_schedule_id"));
        if (id == null) {
            id = String.valueOf(Hash.md5i64(trigger.getPkValue().toString().getBytes(StandardCharsets.UTF_8)));
        }

        DynamicObject obj = getExistedObject(ENTITY_SCH_SCHEDULE, id);
        String number = "iscb-" + trigger.getString(NUMBER);
        obj.set(NUMBER, number);
        obj.set("job", job.getPkValue());
        obj.set("starttime", getStartTime(trigger));
        obj.set("endtime", getEndTime(trigger));

        String interval = trigger.getString("interval");
        // Interval "0" marks a custom cron taken from the trigger's "schedule" field. Any other
        // interval is turned into a cron anchored to the start hour, with matching repeat details.
        if ("0".equals(interval)) {
            handleCron(trigger, obj);
        } else {
            long startTime = ((Timestamp) getStartTime(trigger)).getTime();
            TimeSpan timeSpan = getTimeSpan(startTime);
            obj.set("plan", buildCron(interval, timeSpan));
            setScheduleDetail(obj, interval);
        }

        obj.set("combdorw", "d");
        obj.set(STATUS, "1");
        obj.set(NAME, trigger.get(NAME));
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        return obj;
    }

    /**
     * Stores the validated custom cron as the plan, with repeat mode "def" and a fixed
     * description.
     */
    private static void handleCron(DynamicObject trigger, DynamicObject obj) {
        String cron = trigger.getString("schedule");
        DataCopyTaskUtil.checkCron(cron);
        obj.set("plan", cron);
        obj.set(REPEATMODE, "def");
        obj.set(TXTDESC, ResManager.loadKDString("此调度计划由集成云启动方案自动生成", "DataCopyTaskUtil_1", "isc-iscb-platform-core"));
    }

    /**
     * An integer interval is read as runs per hour. For example, "4" gives 60/4 = 15 minutes and
     * the cron "0 0/15 * * * ?", while "1" gives 60 and the hourly "0 0 * * * ?". A non-empty code
     * that is not an integer goes to constructCron. An interval that matches neither branch raises
     * IscBizException.
     */
    public static String buildCron(String interval, TimeSpan timeSpan) {
        if (DataTypeEqualsUtil.isMatchType(interval, "integer")) {
            int minutes = getMinutes(interval);
            if (minutes == 60) {
                return "0 0 * * * ?";
            } else {
                return "0 0/" + minutes + " * * * ?";
            }
        } else if (!StringUtil.isEmpty(interval)) {
            return constructCron(interval, timeSpan);
        }
        throw new IscBizException(String
                .format(ResManager.loadKDString("未知任务调度的循环类型:%s", "DataCopyTaskUtil_14", "isc-iscb-platform-core"),
                        interval));
    }

    /**
     * Mirrors the branches of buildCron to fill in repeatmode, cyclenum and txtdesc. Integer
     * intervals map to hourly ("h") or per-minute ("mi") repetition. "d1" is stored as "def"
     * because its cron is a fixed 01:00 daily run, and other codes are stored as given. An empty
     * interval leaves the object unchanged.
     */
    public static void setScheduleDetail(DynamicObject obj, String interval) {
        if (DataTypeEqualsUtil.isMatchType(interval, "integer")) {
            int minutes = getMinutes(interval);
            if (minutes == 60) {
                obj.set(REPEATMODE, "h");
                obj.set(CYCLENUM, 1);
                obj.set(TXTDESC, ResManager.loadKDString("事件将于每1小时重复", "DataCopyTaskUtil_3", "isc-iscb-platform-core"));
            } else {
                obj.set(REPEATMODE, "mi");
                obj.set(CYCLENUM, minutes);
                obj.set(TXTDESC, String.format(ResManager.loadKDString("事件将于每%s分钟重复", "DataCopyTaskUtil_15", "isc-iscb-platform-core"), minutes));
            }
        } else if (!StringUtil.isEmpty(interval)) {
            if ("d1".equals(interval)) {
                obj.set(REPEATMODE, "def");
            } else {
                obj.set(REPEATMODE, interval);
            }
            obj.set(CYCLENUM, 1);
            obj.set(TXTDESC, String.format(ResManager.loadKDString("事件将于%s重复", "DataCopyTaskUtil_16", "isc-iscb-platform-core"),
                    getTxtdesc(obj, interval)));
        }
    }

    /**
     * Takes the hour, minute and second of the start instant as formatted in the JVM's default
     * time zone, with days set to 0. constructCron uses only the hour.
     */
    public static TimeSpan getTimeSpan(long startTime) {
        Date date = new Date(startTime);
        int startSeconds = D.i(new SimpleDateFormat("ss").format(date));
        int startMinutes = D.i(new SimpleDateFormat("mm").format(date));
        int startHours = D.i(new SimpleDateFormat("HH").format(date));

        return new TimeSpan(startHours, startMinutes, startSeconds, 0);
    }

    /**
     * "d" runs daily, "w" every Monday and "m" on the 1st of each month, each at second 0, minute
     * 0 of the start hour. A start of 14:35 with "w" gives "0 0 14 ? * MON". "d1" always runs at
     * 01:00 whatever the start. Other codes throw IllegalArgumentException rather than
     * IscBizException.
     */
    public static String constructCron(String interval, TimeSpan timeSpan) {
        if (interval.equals("d")) {
            return "0 0 " + timeSpan.getHours() + " ? * *";
        } else if (interval.equals("w")) {
            return "0 0 " + timeSpan.getHours() + " ? * MON";
        } else if (interval.equals("m")) {
            return "0 0 " + timeSpan.getHours() + " 1 * ?";
        } else if (interval.equals("d1")) {
            return "0 0 1 ? * *";
        } else {
            throw new IllegalArgumentException(ResManager.loadKDString("执行频率设置有误!", "DataCopyTaskUtil_8", "isc-iscb-platform-core"));
        }
    }

    /**
     * Looks up the display name of the repeatmode combo item whose value equals the code, ignoring
     * case, and returns null when none matches. setScheduleDetail passes the raw interval here, so
     * "d1" is looked up as "d1", not "def".
     */
    public static String getTxtdesc(DynamicObject schedule, String repeatMode) {
        ComboProp comboProp = (ComboProp) schedule.getDynamicObjectType().getProperty(REPEATMODE);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equalsIgnoreCase(repeatMode)) {
                return item.getName().toString();
            }
        }
        return null;
    }

    /**
     * Mirrors disableJob. It also renames the schedule to a warning text before saving with status
     * "0" and disabling it in ScheduleManager.
     */
    private static DynamicObject disableSchedule(DynamicObject trigger) {
        DynamicObject schedule = trigger.getDynamicObject("job_schedule");
        if (schedule == null) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(schedule.getPkValue(), ENTITY_SCH_SCHEDULE);
        obj.set(STATUS, "0");
        obj.set(NAME,
                ResManager.loadKDString("此任务由集成云后台创建，此任务已废弃，严禁启用，请人工删除。", "DataCopyTaskUtil_9", "isc-iscb-platform-core"));
        ExecutionData.execute(obj, "save", CommonUtil.getSkipPermissionOption());
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableSchedule((String) schedule.getPkValue());
        return obj;
    }

    /**
     * Rejects "0" because custom plans are not turned into minute steps. Otherwise it returns 60
     * divided by the interval, with integer division, so "7" gives 8.
     */
    private static int getMinutes(String interval) {
        if (interval.equals("0")) {
            throw new IscBizException(ResManager.loadKDString("暂不支持自定义", "DataCopyTaskUtil_10", "isc-iscb-platform-core"));
        }
        int minutes = 60 / D.i(interval);
        return minutes;
    }

    /**
     * Without an expiry time, the schedule ends 3650 days from now.
     */
    private static Object getEndTime(DynamicObject trigger) {
        Object end = trigger.get("expired_time");
        if (end == null) {
            end = new Timestamp(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000);
        }
        return end;
    }

    /**
     * Without a validity start, the schedule starts 24 hours in the past so that it is already in
     * effect when enabled.
     */
    private static Object getStartTime(DynamicObject trigger) {
        Object start = trigger.get("validated_time");
        if (start == null) {
            start = new Timestamp(System.currentTimeMillis() - 24L * 3600 * 1000);
        }
        return start;
    }

    /**
     * Finds the source entity's full name through the data copy schema and its metadata schema. A
     * non-zero new_source_system_id on the trigger replaces the schema's data source. The license
     * pushed before connecting is popped in finally, which runs after try-with-resources has
     * closed the connection.
     */
    public static void detachEvents(DynamicObject trigger) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"),
                "isc_metadata_schema");
        String entity = meta.getString("full_name");
        long triggerId = trigger.getLong("id");
        long dataSourceId = schema.getLong("data_source_id");
        long redirect = trigger.getLong("new_source_system_id");
        if (redirect != 0) {
            dataSourceId = redirect;
        }
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");

        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.DataCopyTrigger, triggerId, entity);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Events are a comma-separated list without trimming, and a null value becomes no events. Data
     * source selection and license handling match detachEvents, and the requirements prepared from
     * the schema are passed along with the events.
     */
    public static void attachEvents(DynamicObject trigger) {
        String s = D.s(trigger.get("events"));
        String[] events = s == null ? new String[0] : s.split(",");

        DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"),
                "isc_metadata_schema");
        String entity = meta.getString("full_name");
        long triggerId = trigger.getLong("id");

        Map<String, Object> requires = SQLUtil.prepareRequires(schema);
        long dataSourceId = schema.getLong("data_source_id");
        long redirect = trigger.getLong("new_source_system_id");
        if (redirect != 0) {
            dataSourceId = redirect;
        }
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");

        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.DataCopyTrigger, triggerId, entity,
                    events, requires);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * 更新数据复制执行记录，失败时重试一次
     *
     * @param exe 数据复制执行数据
     */
    public static void updateDataCopyExecution(DynamicObject exe) {
        // The 16 values and 16 JDBC types are positional and must stay in the same order as the
        // placeholders, with the record id last for the WHERE clause.
        String sql = "UPDATE t_isc_data_copy_execution SET fend_time=?,fstate=?,ftotal_count=?,fsuccess_count=?,ffailed_count=?,fignored_count=?,fprepare_time=?,fread_time=?,fconvert_time=?,fload_time=?,fread_bytes=?,fload_bytes=?,fthread_count=?,fbatch_size=?,fexec_time=? WHERE fid = ?";
        List<Object> params = Arrays.asList(exe.get("end_time"), exe.get("state"), exe.get("total_count"),
                exe.get("success_count"), exe.get("failed_count"), exe.get("ignored_count"), exe.get("prepare_time"),
                exe.get("read_time"), exe.get("convert_time"), exe.get("load_time"), exe.get("read_bytes"),
                exe.get("load_bytes"), exe.get("thread_count"), exe.get("batch_size"), exe.get("exec_time"),
                exe.get("id"));
        List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.BIGINT,
                Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.BIGINT,
                Types.BIGINT, Types.INTEGER, Types.INTEGER, Types.BIGINT);

        // On any exception the same update is tried once more on a fresh connection. A second
        // failure propagates to the caller.
        try {
            executeUpdate(sql, params, types);
        } catch (Exception e) {
            executeUpdate(sql, params, types);
        }
    }

    /**
     * Each attempt takes its own connection from the ISCB route and always closes it in finally,
     * whether or not the update succeeded.
     */
    private static void executeUpdate(String sql, List<Object> params, List<Integer> types) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, params, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * A blank cron is rejected. Otherwise the text must parse both as a Quartz CronExpression and
     * with the cron-utils Quartz definition. Any parse failure is rethrown as IscBizException with
     * the cron in the message and the original exception as the cause.
     */
    public static void checkCron(String cron) {
        if (StringUtils.isEmpty(cron)) {
            throw new IscBizException(ResManager.loadKDString("执行计划不允许为空", "DataCopyTaskUtil_11", "isc-iscb-platform-core"));
        }

        try {
            new CronExpression(cron);
            DataCopyTaskUtil.getParser().parse(cron);
        } catch (Exception e) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString(
                            "执行计划(cron表达式:%s)不合法,请检查是否编写正确。",
                            "DataCopyTaskUtil_17",
                            "isc-iscb-platform-core"),
                    cron),
                    e);
        }
    }

    /**
     * Builds a fresh cron-utils parser for the Quartz cron format on each call.
     */
    private static CronParser getParser() {
        return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    }
}
