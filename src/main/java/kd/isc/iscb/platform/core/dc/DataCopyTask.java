/*
 * Creates, schedules and closes out data-copy execution records (isc_data_copy_execution), and
 * writes their per-row logs (isc_data_copy_exec_log). The timer entry point execute(ctx, params)
 * creates an execution under a distributed lock and hands it to JobEngine through start. When a
 * run for the trigger is already active, it records an ignored execution and a log instead. The
 * static create overloads build executions from a trigger plus either parameters or pushed data.
 * When the run ends, setSuccess or setFailed writes the counters and state back, notifies callback
 * services, raises events and starts follow-on triggers. Loading the class also schedules
 * per-account background monitors through the static initializer.
 */
package kd.isc.iscb.platform.core.dc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.dc.e.BizBatchException;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyEvent;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.job.CheckIfSystemIsBusy;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobNotifier;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.task.TimerTask;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.MessageSender;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class DataCopyTask extends AbstractTask {
	
	/**
	 * Key under which a target row map carries the save action name; it is compared against
	 * SaveDataType names such as NOP and FAILED.
	 */
	private static final String TARGET_ACTION = "$action";
    private static final String ENTITY_ISC_DATA_COPY_EXEC_LOG = "isc_data_copy_exec_log";
    private static final String TARGET_DATA_TAG = "target_data_tag";
    private static final String SOURCE_DATA_TAG = "source_data_tag";
    private static final String TARGET_DATA = "target_data";
    private static final String SOURCE_DATA = "source_data";
	private static final String MODIFY_TIME = "modify_time";
	private static final String SERVER_ID = "server_id";
	private static final String MESSAGE_TAG = "message_tag";
	private static final String MESSAGE = "message";
	private static final String STATE = "state";
	private static final String ACTION = "$action";
	/**
	 * Threshold for the full-text copies. A message longer than this is also stored whole in
	 * message_tag, while the message field itself always passes through trim (limit 150).
	 */
	private static final int MAX_LENGTH = 290;
	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	private static final String DATA_COPY_TRIGGER_ID = "data_copy_trigger_id";
	/**
	 * Adds random jitter to the startup delays computed in init.
	 */
	private static Log logger = LogFactory.getLog(DataCopyTask.class);
	private static SecureRandom rnd = new SecureRandom();

	/**
	 * 执行实例的发起类型
	 */
	public static enum InitType {
		API_ASYN (new MultiLangEnumBridge("API_异步", "DataCopyTask_0", "isc-iscb-platform-core")),
		API_SYNC (new MultiLangEnumBridge("API_同步", "DataCopyTask_1", "isc-iscb-platform-core")),
		PUSH (new MultiLangEnumBridge("推送", "DataCopyTask_2", "isc-iscb-platform-core")),
		TIMER(new MultiLangEnumBridge("定时", "DataCopyTask_3", "isc-iscb-platform-core")),
		MANUAL (new MultiLangEnumBridge("人工", "DataCopyTask_4", "isc-iscb-platform-core")),
		MANUAL_COM (new MultiLangEnumBridge("人工补偿", "DataCopyTask_5", "isc-iscb-platform-core")),
		AUTO_COM (new MultiLangEnumBridge("自动补偿", "DataCopyTask_6", "isc-iscb-platform-core")),
		POST (new MultiLangEnumBridge("后置", "DataCopyTask_7", "isc-iscb-platform-core")),
		SF_ASYN (new MultiLangEnumBridge("服务编排_异步", "DataCopyTask_8", "isc-iscb-platform-core")),
		SF_SYNC (new MultiLangEnumBridge("服务编排_同步", "DataCopyTask_9", "isc-iscb-platform-core")),
		REDO_BY_ES (new MultiLangEnumBridge("ES日志重做", "DataCopyTask_10", "isc-iscb-platform-core")),
		ISC_HUB_EVT (new MultiLangEnumBridge("hub事件推送", "DataCopyTask_11", "isc-iscb-platform-core")),
		SCRIPT_SYNC (new MultiLangEnumBridge("脚本补偿_同步", "DataCopyTask_12", "isc-iscb-platform-core")),
		SCRIPT_ASYN (new MultiLangEnumBridge("脚本补偿_异步", "DataCopyTask_13", "isc-iscb-platform-core")) ;
		/**
		 * Localized label whose text toString returns; it ends up inside execution names.
		 */
		private MultiLangEnumBridge description;

        /**
         * Each constant binds a resource key in the isc-iscb-platform-core bundle, so the label
         * follows the user's language.
         */
        private InitType(MultiLangEnumBridge description) {
            this.description = description;
        }

        /**
         * Produces the bracketed prefix of execution names, as in "[label]triggerName", via
         * generateExecutionName and saveOmitExecution. Changing it changes every stored name.
         */
        @Override
        public String toString() {
            return description.loadKDString();
        }
    }

	/**
	 * Scheduler entry for timer-triggered runs. It restores the request context for the MQ thread,
	 * loads the trigger whose id sits under params "trigger", and does the rest inside a Timer
	 * trace. If an execution is created it is started; otherwise an ignored execution and its log
	 * are saved so the skipped run is still visible.
	 */
	public void execute(RequestContext ctx, final Map<String, Object> params) throws KDException {
		RequestContextCreator.restoreForMQ(ctx);
		final DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("trigger"),
				"isc_data_copy_trigger");
		TraceStack.trace(Caller.Timer, new TraceTask() {
			@Override
			public void run() {
				// A null result means a running execution already exists for this trigger (see
				// findRunningExecutions), so this tick is recorded as ignored instead of being
				// started.
				DynamicObject execution = createByLock(ctx, trigger);
				if(execution != null) {
					DataCopyTask.start(execution);					
				} else {
				    DynamicObject ignoredExe = DataCopyTask.this.saveOmitExecution(trigger);
					DataCopyTask.saveOmitLog(trigger, ignoredExe);
				}
			}
		});
	}

    /**
     * 生成省略的执行实例
     * 
     * @param trigger
     * @return 
     */
    private DynamicObject saveOmitExecution(DynamicObject trigger) {
        DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ISC_DATA_COPY_EXECUTION);
        long id = IDService.get().genLongId();
        String number = DataCopyTask.generateExecutionNumber(trigger);
        exe.set("id", id);
        exe.set("number", number);
        // The name is capped at 50 characters. For example, a 60-character result keeps its first
        // 48 characters and appends "..", giving exactly 50.
        String name = "[" + DataCopyTask.InitType.TIMER + "]" + D.s(trigger.get("name"));
        if (name.length() > 50)
            name = name.substring(0, 48) + "..";
        exe.set("name", name);
        exe.set("data_copy_trigger", trigger);
        exe.set("data_copy_schama", trigger.get("data_copy"));
        exe.set("status", "C");
        exe.set("host", TaskManager.getInstanceId());
        exe.set("state", "I");
        exe.set("execute_count",0);
        exe.set("enable", "1");
        // 多个任务计数器默认给-1
        exe.set("total_count", -1);// 总任务数
        exe.set("success_count", -1);// 成功数
        exe.set("failed_count", -1);// 失败数
        exe.set("ignored_count", -1);// 忽略数
        exe.set("creator", RequestContext.get().getUserId());
        exe.set("createtime",new Timestamp(System.currentTimeMillis()));
        exe.set("modifytime", new Timestamp(System.currentTimeMillis()));
        // Parameter values come from the trigger's own expressions through initParams. There are
        // no caller-supplied values on this path.
        exe.set("params_entryentity", DataCopyTask.initParams(trigger, exe));
        String callback_info = D.s(trigger.get("callback_info"));
        exe.set("callback_info", callback_info);
        exe.set("type", "0");
        // The record is saved directly with SaveServiceHelper, bypassing the save operation used
        // by createParentExecution.
        SaveServiceHelper.save(new DynamicObject[] { exe });
        return exe;
    }
	/**
	 * Rebuilds the execution's parameter rows from the trigger's rows. The existing rows are
	 * cleared first, so calling it twice does not duplicate entries. Each value is computed with
	 * ExprEvaluator.calc with no source or parameter context. Unlike createParams, caller values
	 * are never consulted.
	 */
	private static DynamicObjectCollection initParams(DynamicObject trigger, DynamicObject exe) {
	    DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection("params_entryentity");
	    DynamicObjectCollection triggerParamsEntries = trigger.getDynamicObjectCollection("params_entryentity"); 
	    exeParamsEntries.clear();             
	    for (DynamicObject t : triggerParamsEntries) {                 
	        DynamicObject rowObj = exeParamsEntries.addNew();                 
	        String name = t.getString("params_name");                 
	        rowObj.set("params_name", name);                 
	        rowObj.set("params_label", t.getString("params_label"));     
	        rowObj.set("params_data_type", t.getString("params_data_type"));     
	        rowObj.set("params_value",  ExprEvaluator.calc(t.get("params_value"), null, null, null));     
	    }         
	    return exeParamsEntries;     
	}

	/**
	 * 加锁创建执行实例，防止方案重入
	 */
	private DynamicObject createByLock(RequestContext ctx, DynamicObject trigger) {
		DynamicObject execution = null;
		// The lock key combines the account id and the trigger primary key. Runs of different
		// triggers, or of different accounts, therefore never block each other.
		String key = "/isc/iscb/data_copy/" + ctx.getAccountId() + "/" + trigger.getPkValue();
		// The lock is held across both the running-execution check and the insert inside create,
		// and released by try-with-resources. Without it, two nodes could both see no running
		// execution and both create one.
		try (DLock lock = DLock.create(key).fastMode()) {
			lock.lock();
			// Passing neither params nor data makes create perform the running-execution check,
			// which is what can yield null here.
			execution = DataCopyTask.create(trigger, null, InitType.TIMER);
		}
		return execution;
	}
    /**
     * Writes a log row with state N and a fixed message, linked to the trigger, its schema and the
     * ignored execution. That way the omitted run appears in the log list like any other.
     */
    private static void saveOmitLog(DynamicObject trigger, DynamicObject ignoredExe) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COPY_EXEC_LOG);
        log.set("data_copy_trigger", trigger.getPkValue());
        log.set("data_copy_schema", trigger.get("data_copy"));
        log.set("data_copy_execution", ignoredExe.getPkValue());
        log.set("server_id", NetUtil.getServerId());
        log.set("created_time", new Date());
        log.set("state", "N");
        log.set("message", ResManager.loadKDString("由于当前启动方案存在正在执行的执行结果，本次执行计划已忽略。", "DataCopyTask_14", "isc-iscb-platform-core"));
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
    /**
     * 记录错误日志
     * 
     * @param param
     * @param error
     * @param src
     * @param tar
     */
    public static DynamicObject saveErrorLog(DataCopyParam param, Throwable error, Map<String, Object> src,
            Map<String, Object> tar) {
        // The action is read before any filtering because it decides both whether to log at all
        // and the log state.
        String action = tar == null ? null : D.s(tar.get(ACTION));
        // 过滤掉忽略或已存在的数据
        if (error instanceof BizBatchException)
            return null;
        // Already-handled errors are skipped. So are error-free rows whose target has no action,
        // which covers ignored or already existing data.
        if (error instanceof HandledException || (error == null && tar != null && action == null))
            return null;
        // Without an execution record there is nowhere to attach a log row. Only a warning with
        // the task number, server id and stack text is written, and only when there is an error.
        if (param.getExecution() == null) {
            if (error != null) {
                String s = StringUtil.toString(error);
                Map<String, Object> des = new LinkedHashMap<String, Object>();
                Pair<String, String> p = param.getTaskNumber();
                des.put(p.getKey(), p.getValue());
                des.put("server", NetUtil.getServerId());
                des.put("stacktrace", s);
                logger.warn(Json.toString(des));
            }
            return null;
        }
        String s = null;
        try {
            // 如果是失败数据需要单独确定异常的堆栈
            if (tar != null && error == null) {
                if (tar.containsKey("$error_message"))
                    s = D.s(tar.remove("$error_message"));
                else if (tar.get("$reason") != null)
                    s = action + "：" + DataCopyTask.getIdentity(param, src, tar, true) + " -> " + tar.get("$reason");
                else
                    s = action + "：" + DataCopyTask.getIdentity(param, src, tar, true) + " -> "
                            + DataCopyTask.getIdentity(param, src, tar, false);
            } else
                s = StringUtil.toString(error);
            // The judge-field text always comes from the source side (isSrc true), even when the
            // row failed on the target side.
            String judgeFieldsValue = getJudgeFieldsValue1(param, src, tar, true);
            String state = getLogState(error, action);
            return saveErrorLog(param, src, tar, s, judgeFieldsValue, state);
        } catch (Throwable e) {
            logger.warn("DataCopyTask.saveErrorLog", e);
            Map<String, Object> des = new LinkedHashMap<String, Object>();
            des.put("id", param.getExecution().getPkValue());
            des.put("number", param.getExecution().get("number"));
            des.put("server", NetUtil.getServerId());
            des.put("stacktrace", s);
            logger.warn(Json.toString(des));
        }
        return null;
    }
    /**
     * 获取数据日志状态：成功、失败或忽略
     * @param error
     * @param action
     * @return
     */
    private static String getLogState(Throwable error, String action) {
        String state;
        // Outcomes by case: no error with action NOP gives N; no error with any other non-FAILED
        // action, or no action at all, gives S; any error, or action FAILED, gives F.
        if(error == null && !SaveDataType.FAILED.name().equals(action)) {
        	if(SaveDataType.NOP.name().equals(action))
        		state = "N";
        	else
                state = "S";    
        } else {
            state = "F";
        }
        return state;
    }

    /**
     * 保存异常日志
     * 
     * @param param
     * @param src
     * @param tar
     * @param message
     * @param judgeFieldsValue
     * @param state
     * @return
     */
    public static DynamicObject saveErrorLog(DataCopyParam param, Object src, Object tar, String message,
            String judgeFieldsValue, String state) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COPY_EXEC_LOG);
        // Each call inserts a new row with a fresh id. Nothing here looks up or updates an earlier
        // log for the same data.
        log.set("id", IDService.get().genLongId());
        log.set("data_copy_execution", param.getExecution());
        // The trigger and schema are copied from the execution record, so the caller must supply a
        // param with a non-null execution.
        log.set("data_copy_trigger", param.getExecution().get("data_copy_trigger"));
        log.set("data_copy_schema", param.getExecution().get("data_copy_schama"));
        log.set(SERVER_ID, NetUtil.getServerId());
        // The judge-field text goes through the shared 150 limit, on top of the 255 cap applied
        // when it was built.
        log.set("judgefields", trim(judgeFieldsValue));
        Date now = new Timestamp(System.currentTimeMillis());
		log.set("created_time", now);
		log.set(MODIFY_TIME, now);
        log.set(MESSAGE, trim(message));
		// message_tag receives the full text only when it exceeds MAX_LENGTH (290). A
		// 200-character message therefore leaves message_tag null and keeps only the trimmed
		// message field.
		log.set(MESSAGE_TAG, message != null && message.length() > MAX_LENGTH ? message : null);
        log.set("state", state);
        // Source and target rows are written as a compact trimmed JSON summary plus a
        // pretty-printed copy (see writeDataToLog).
        writeDataToLog(src, log, SOURCE_DATA, SOURCE_DATA_TAG);
        writeDataToLog(tar, log, TARGET_DATA, TARGET_DATA_TAG);
        SaveServiceHelper.save(new DynamicObject[] { log });
        return log;
    }

    /**
     * Returns a value identifying a row for log text. It uses the configured primary key of the
     * source or target first, then the "$id" entry, then the joined judge-field values. It needs a
     * non-null map on the chosen side before the fallback is reached.
     */
    private static Object getIdentity(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar,
            boolean isSrc) {
    	Object id = null;
    	if(isSrc) {
	    	id = src.get(param.getSourcePrimaryKey()); 
    		if(id == null)
    			id = src.get("$id");
    	} else {
	    	id = tar.get(param.getTargetPrimaryKey()); 
    		if(id == null)
    			id = tar.get("$id");
    	}
    	return id != null ? id : getJudgeFieldsValue1(param, src, tar, isSrc);
    }
    /**
     * 获取候选字段值，isSrc为真时按源单取值，否则按目标候选字段取值
     * @param param
     * @param src
     * @param tar
     * @param isSrc
     * @return
     */
    private static String getJudgeFieldsValue1(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar,
            boolean isSrc) {
        try {
            StringBuilder sb = new StringBuilder();
            // For the target side, the judge-field list is the one stored under key "$" in the
            // target judge-field map.
            List<String> judgeFields = isSrc ? param.getSourceJudgeFields() : param.getTargetJudgeFields().get("$");
            Map<String, Object> data = isSrc ? src : tar;
            if (data != null && judgeFields != null) {
                // The target side is read by plain key lookups through getSrcJudgeFieldsValue. The
                // source side runs the mapping's evaluators instead.
                if(!isSrc)
                    return getSrcJudgeFieldsValue(data, judgeFields);
                else {
                    StringBuilder value = evalJudgeValues(param, src);
                    sb.append(value);
                    // The result is capped at 255 characters. For example, 300 characters of
                    // joined values keep only their first 255.
                    if(sb.length() > 255) 
                        return sb.substring(0, 255);
                }
            }
            return D.s(sb);
        } catch (Throwable e) {
            // Any failure is turned into the cascade message and returned as the value, so the log
            // row can still be saved with that text in its place.
            return StringUtil.getCascadeMessage(e);
        }
    }
    /**
     * 源数据取值
     * @param param
     * @param src
     * @return
     */
    private static StringBuilder evalJudgeValues(DataCopyParam param, Map<String, Object> src) {
        StringBuilder sb = new StringBuilder();
        try {
            // If building the mapping itself fails, a warning is logged and whatever was appended
            // so far is returned.
            innerEvalJudgeValues(param, src, sb);
        } catch (Exception e) {
            logger.warn("源单取值失败，集成方案：" + param.getSchemaNumber(), e);
        }
        return sb;
    }
    private static void innerEvalJudgeValues(DataCopyParam param, Map<String, Object> src, StringBuilder sb) {
        // A new DataCopyMapping is built from the param on every call to obtain the judge-field
        // evaluators.
        DataCopyMapping mapping = new DataCopyMapping(param);
        List<Pair<PropertyAssembler, Evaluator>> evaluators = mapping.getJudgeFieldsEvaluators();
        for (int i = 0; i < evaluators.size(); i++) {
            // The '|' is appended before evaluating, so a failing field leaves an empty slot. For
            // example, with fields a, b and c where b fails, the result is "a||c".
            if (i > 0)
                sb.append('|');
            Pair<PropertyAssembler, Evaluator> p = evaluators.get(i);
            PropertyAssembler a = p.getA();
            try {
                Evaluator e = p.getB();
                Object value = e.eval(param, src, a);
                // Array values are shortened to their first ten items before being appended.
                if (value instanceof Object[])
                    sb.append(trimArray((Object[]) value));
                else
                    sb.append(value);
            } catch (Exception e) {
                logger.warn(
                        "源单取值失败，集成方案：" + param.getSchemaNumber() + "，字段：" + a.getProperty(), e);
            }
        }
    }
    /**
     * Keeps log text bounded for multi-valued fields. For example, 12 values give the
     * Arrays.toString form of the first 10 only ("[v0, ..., v9]"); 10 or fewer are printed whole.
     */
    private static String trimArray(Object[] values) {
        if (values.length > 10) {
            Object[] items = new Object[10];
            System.arraycopy(values, 0, items, 0, 10);
            return Arrays.toString(items);
        }
        return Arrays.toString(values);
    }
    /**
     * 从源单获取制定候选字段
     * @param src
     * @param judgeFields
     * @return
     */
    private static String getSrcJudgeFieldsValue(Map<String, Object> src, List<String> judgeFields) {
        // A missing key appends the text "null". For example, fields [code, name] over {code: "A"}
        // give "A|null".
        StringBuilder sb = new StringBuilder();
        if (src != null && judgeFields != null) {
            for (int i = 0; i < judgeFields.size(); i++) {
                if (i > 0)
                    sb.append('|');
                sb.append(src.get(judgeFields.get(i)));
            }
            // Same 255-character cap as the source-side path.
            if(sb.length() > 255) 
                return sb.substring(0, 255);
        }
        return D.s(sb);
    }

	/**
	 * 静默自动忽略
	 * @param log
	 */
	public static void omitLog(DynamicObject log) {
		// Prefixes the existing message with the "retry ignored" label, applies the 150 limit,
		// sets state N and saves immediately. The row thus becomes ignored without any new run.
		log.set(MESSAGE,
				trim(String.format(ResManager.loadKDString("重试忽略：%s", "DataCopyTask_15", "isc-iscb-platform-core"), log.get(MESSAGE))));
		log.set(MODIFY_TIME, new Date());
		log.set(STATE, "N");
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/**
	 * Marks a retried log as failed: the trimmed "retry failed" text goes in message, the full
	 * stack text goes in message_tag when over 290 characters, and the state becomes F.
	 */
	public static void updateLog(DynamicObject log, Throwable e) {
		String s = StringUtil.toString(e);
		log.set(MESSAGE, trim(String.format(ResManager.loadKDString("重试失败：%s", "DataCopyTask_16", "isc-iscb-platform-core"), s)));
		log.set(MESSAGE_TAG, s != null && s.length() > MAX_LENGTH ? s : null);
		log.set(STATE, "F");
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/**
	 * Rewrites a retried log from the runner's last source and target rows. With an exception it
	 * follows the same failure path as the two-argument updateLog. Otherwise it derives the
	 * message and state from the last target action.
	 */
	public static void updateLog(DynamicObject log, DataCopyRunner runner, Throwable e) {
		Map<String, Object> tar = runner.getLastTar();
		Map<String, Object> src = runner.getLastSrc();
		// The runner's last rows are still written to the log below, even on this exception path.
		if (e != null) {
			String s = StringUtil.toString(e);
			log.set(MESSAGE, trim(String.format(ResManager.loadKDString("重试失败：%s", "DataCopyTask_16", "isc-iscb-platform-core"), s)));
			log.set(MESSAGE_TAG, s != null && s.length() > MAX_LENGTH ? s : null);
			log.set(STATE, "F");
		} else {
			DataCopyParam param = runner.getParam();
			if (tar == null || !SaveDataType.FAILED.equals(tar.get(ACTION))) {
				String message;
				// Both rows are needed to build the identities, so the detailed success text is
				// used only when both are present.
				if (src != null && tar != null)
					message = String.format(ResManager.loadKDString("重试成功：%1$s： %2$s-> %3$s", "DataCopyTask_20", "isc-iscb-platform-core"), tar.get(ACTION),
							DataCopyTask.getIdentity(param, src, tar, true),
							DataCopyTask.getIdentity(param, src, tar, false));
				else
					message = ResManager.loadKDString("重试成功！", "DataCopyTask_19", "isc-iscb-platform-core");
				log.set(MESSAGE, trim(message));
				log.set(MESSAGE_TAG, null);// 不保存记录长度成功日志,成功日志长度不长
				if(tar != null && SaveDataType.NOP.equals(tar.get(ACTION)))
					log.set(STATE, "N");
				else
					log.set(STATE, "S");			
			} else {
				// This failure carries no stack. message_tag instead holds a hint plus the source
				// judge-field values, so the matching new log row can be found.
				log.set(MESSAGE, ResManager.loadKDString("重试失败", "DataCopyTask_17", "isc-iscb-platform-core"));
				log.set(MESSAGE_TAG, String.format(
						ResManager.loadKDString("暂无堆栈信息，如果方案配置了错误时忽略，请关注新生成的日志记录，候选键：%s", "DataCopyTask_18", "isc-iscb-platform-core"),
						DataCopyTask.getJudgeFieldsValue1(param, src, tar, true)));
				log.set(STATE, "F");
			}
		}
		// On every outcome, the server id and modify time are refreshed and the stored source and
		// target data are replaced with the last rows.
		log.set(SERVER_ID, NetUtil.getServerId());
		log.set(MODIFY_TIME, new Date());
		writeDataToLog(src, log, SOURCE_DATA, SOURCE_DATA_TAG);
		writeDataToLog(tar, log, TARGET_DATA, TARGET_DATA_TAG);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
	/**
	 * A null value clears both columns. Otherwise the compact JSON, under the 150 limit, goes in
	 * the field, and a pretty-printed JSON keeping null map entries and formatted dates goes in
	 * the tag field. Lists go through StringUtil.trim with 800000, while single objects are stored
	 * unchanged.
	 */
	private static void writeDataToLog(Object data, DynamicObject log, String field, String field_tag) {
		if (data == null) {
            log.set(field, null);
            log.set(field_tag, null);
		} else {
			log.set(field, trim(JSON.toJSONString(data)));
			String json = JSON.toJSONString(data,SerializerFeature.PrettyFormat,
					SerializerFeature.WriteMapNullValue,
					SerializerFeature.WriteDateUseDateFormat);
			if (data instanceof List) {
				log.set(field_tag, StringUtil.trim(json, 800000));
			} else {
				log.set(field_tag, json);
			}
		}
	}

	/**
	 * The shared 150 limit used for the message, judge-field and data-summary columns.
	 */
	public static String trim(String s) {
		return StringUtil.trim(s, 150);
	}

	/**
	 * An empty or null callback_info yields null, meaning no callback. Malformed JSON raises
	 * IscBizException carrying the raw text and the parse error.
	 */
	public static Callback getCallback(DynamicObject execution) {
		String callback_info = execution.getString("callback_info");
		Callback callback = null;
		if (!StringUtils.isEmpty(callback_info)) {
			try {
				callback = JSON.parseObject(callback_info, Callback.class);
			} catch (Exception e) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("json解析callback_info:[%s]出错。", "DataCopyTask_21", "isc-iscb-platform-core"),
						callback_info), e);
			}
		}
		return callback;
	}
	/**
	 * Starts the execution as a first attempt.
	 */
	public static void start(DynamicObject execution) {
	    DataCopyTask.start(execution, true);
	}
	/**
	 * Submits a DataCopyJob keyed by the execution number and id. Its boolean flag is true only
	 * when source_data is set, which handlePushData does for pushed data. The job_mutex_id is
	 * passed along so the job engine can apply the trigger's mutex.
	 */
	public static void start(DynamicObject execution, boolean first) {
		long id = D.l(execution.getPkValue());
		if (D.s(execution.get(SOURCE_DATA)) == null) {
			JobEngine.submit(new DataCopyJob(execution.getString("number"), false, id,first,execution.getLong("job_mutex_id")));
		} else {
			JobEngine.submit(new DataCopyJob(execution.getString("number"), true, id, first,execution.getLong("job_mutex_id")));
		}
	}

	/**
	 * 按指定时间重新调度执行实例
	 * 
	 * @param execution
	 * @param scheduleTime
	 */
	static void reschedule(DynamicObject execution, Timestamp scheduleTime) {
		long id = D.l(execution.getPkValue());
		// Rescheduled jobs get an "[R] " prefix on their number and always run as non-first
		// attempts at the given time.
		String number = "[R] " + execution.getString("number");
		if (D.s(execution.get(SOURCE_DATA)) == null) {
			JobEngine.submit(new DataCopyJob(number, false, id, false,execution.getLong("job_mutex_id")), scheduleTime);
		} else {
			JobEngine.submit(new DataCopyJob(number, true, id, false,execution.getLong("job_mutex_id")), scheduleTime);
		}
	}

	/**
	 * 同步执行
	 * 
	 * @param execution
	 */
	public static int execute(DynamicObject execution) {
		return DataCopyTask.execute(execution, (ObjectReader<Map<String, Object>>) null);
	}

	/**
	 * 同步执行
	 * 
	 * @param execution
	 * @param reader 可以为空
	 */
	public static int execute(DynamicObject execution, ObjectReader<Map<String, Object>> reader) {
		return DataCopyTask.execute(execution, reader, null);
	}
	
	/**
	 * 同步执行
	 * 
	 * @param execution
	 * @param reader 可以为空
	 */
	public static int execute(DynamicObject execution, ObjectReader<Map<String, Object>> reader, Map<String, Object> filterParams) {
		// Synchronous execution runs on the caller's thread. A DataCopyTaskState built from the
		// same runner is scheduled through ScheduleManager with the value 5.
		final DataCopyRunner runner = new DataCopyRunner(execution, reader, null, filterParams);
		ScheduleManager.submit(new DataCopyTaskState(runner), 5);
		try {
			runner.run();
			// The callback is null, so notifyBiz sends nothing on the synchronous path; the caller
			// gets the result from the return value or the exception instead.
			setSuccess(runner.getParam(), null);
			// Returns the total task count from the runner's counter after setSuccess has
			// persisted it.
			return runner.getParam().getCounter().getTotalCount();
		} catch (final Throwable error) {
			// On failure, the error log and the final failed state are written with lastTry true,
			// then the original error is rethrown to the caller.
			saveErrorLog(runner.getParam(), error, null, null);
			setFailed(runner.getParam(), error, null, true);
			throw error;
		}
	}

	/**
	 * Nothing is sent without a callback. A child execution (non-zero parent_execution_id) reports
	 * only when every sibling has finished, and only the caller whose update flips the parent from
	 * C to S sends the combined response. Standalone executions send their own result. Failures
	 * are written through saveErrorLog and never thrown.
	 */
	private static void notifyBiz(DataCopyParam param, Callback callback, Throwable e) {
		try {
			if (callback != null) {
				Map<String, Object> response;
				if (ischildTask(param.getExecution())) {
					response = getBatchInvokeResponseMap(param.getExecution());
					if(response == null)
						return;
					if(!updateParentState(param.getExecution()))
						return;
				} else {
					response = getResponseMap(param.getExecution(), e);
				}
				addExtendInfo(callback, response);
				DispatchServiceHelper.invokeBizService(
						callback.getCloudId(), callback.getAppId(), 
						callback.getServiceName(),callback.getMethodName(), 
						new Object[]{response});
			}
		} catch (Throwable bizError) {
			saveErrorLog(param, bizError, null, null) ;
		}
	}

	/**
	 * Copies each non-empty param1..param3 from the callback into the response, so the receiving
	 * service gets back the values it registered.
	 */
	private static void addExtendInfo(Callback callback, Map<String, Object> response) {
		if(!StringUtil.isEmpty(callback.getParam1()))
			response.put("param1", callback.getParam1());
		if(!StringUtil.isEmpty(callback.getParam2()))
			response.put("param2", callback.getParam2());
		if(!StringUtil.isEmpty(callback.getParam3()))
			response.put("param3", callback.getParam3());
	}

	/**
	 * Reads all executions under the same parent. If any is still C or R, it returns null, meaning
	 * the batch is not done. Otherwise it builds a map keyed by each child's number.
	 */
	private static Map<String, Object> getBatchInvokeResponseMap(DynamicObject execution) {
		QFilter parent_filter = new QFilter("parent_execution", "=", execution.getLong("parent_execution_id"));
		DynamicObjectCollection collection =
				QueryServiceHelper.query("isc_data_copy_execution", "id,number,state", new QFilter[]{parent_filter});
		Map<String, Object> response = new HashMap<>();
		for(DynamicObject a : collection) {
			String state = a.getString(STATE);
			if("C".equals(state) || "R".equals(state))
				return null;
		}
		for(DynamicObject a : collection)
			makeBatchInvokeResponse(response, a, a.getString(STATE));
		return response;
	}


	/**
	 * Conditionally moves the parent from C to S with one SQL update and returns true only if
	 * exactly one row changed. When several children finish together, at most one of them sees
	 * true, so the batch callback goes out once. SQL failures are logged and return false.
	 */
	private static boolean updateParentState(DynamicObject execution) {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			connection = TX.getConnection("ISCB", false);
			// The FSTATE = 'C' condition in the WHERE clause is what makes the flip happen at most
			// once.
			preparedStatement = connection.prepareStatement("update T_ISC_DATA_COPY_EXECUTION set FSTATE = ? where FID = ? and FSTATE = ?");
			preparedStatement.setString(1, "S");
			preparedStatement.setLong(2, execution.getLong("parent_execution_id"));
			preparedStatement.setString(3, "C");
			int i = preparedStatement.executeUpdate();
			return i == 1;
		}catch (Throwable e) {
			logger.warn("DataCopyTask.updateParentState",e);
		} finally {
			DbUtil.close(connection, preparedStatement);
		}
		return false;
	}

	/**
	 * Adds one child's entry: success true for state S, otherwise false plus the message of one
	 * log row of that child (null if it has none). In both cases the reloaded execution record is
	 * attached as data.
	 */
	private static void makeBatchInvokeResponse(Map<String, Object> response, DynamicObject a, String state) {
		Map<String, Object> result = new HashMap<>();
		response.put(a.getString("number"), result);
		if("S".equals(state))
			result.put("success", Boolean.TRUE);
		else {
			result.put("success", Boolean.FALSE);
			QFilter log_filter = new QFilter("data_copy_execution", "=", a.getLong("id"));
			DynamicObject log = QueryServiceHelper.queryOne("isc_data_copy_exec_log", "message", new QFilter[]{log_filter});
			result.put("msg", log == null ? null : log.getString(MESSAGE));
		}
		result.put("data", BusinessDataServiceHelper.loadSingle(a.getLong("id"), ISC_DATA_COPY_EXECUTION));
	}

	/**
	 * A zero parent_execution_id means the execution belongs to no batch.
	 */
	private static boolean ischildTask(DynamicObject execution) {
		long parent_execution_id = execution.getLong("parent_execution_id");
		return parent_execution_id != 0;
	}

	/**
	 * Holds success true when no error was given, otherwise false with the stack text in msg. The
	 * execution record is included either way.
	 */
	private static Map<String, Object> getResponseMap(DynamicObject execution, Throwable e) {
		Map<String, Object> response = new HashMap<>();
		if (e != null) {
			response.put("success", Boolean.FALSE);
			String s = StringUtil.toString(e);
			response.put("msg", s);
		} else {
			response.put("success", Boolean.TRUE);
		}
		response.put("data", execution);
		return response;
	}

	/**
	 * Finalizes a successful run. The execution is reloaded when the param has none. The order
	 * matters: end_time and state must be set before refreshCounter, which computes exec_time only
	 * for finished states with an end time. Counters must be set before the record is persisted.
	 * Only then are the callback sent, follow-on triggers started and the success event raised. It
	 * returns the final state.
	 */
	public static String setSuccess(DataCopyParam param, Callback callback) {
	    DynamicObject execution = param.getExecution();
	    if(execution == null) {
	        Long id = D.l(param.getExecutionId());
	        execution = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
	    }
	    execution.set("end_time", new Date());
		setStateWhenSuccess(param, execution);
		refreshCounter(param, execution);
		DataCopyTaskUtil.updateDataCopyExecution(execution);
		DataCopyTask.notifyBiz(param, callback, null);
		DataCopyTask.invokeNextTriggers(param);
        // Reloaded after persisting, so the message sender reads stored values rather than the
        // in-memory object.
        DynamicObject innerExecution = BusinessDataServiceHelper.loadSingle(
                execution.getPkValue(), ISC_DATA_COPY_EXECUTION);
		MessageSender.executeSend(innerExecution);
        DataCopyEvent.Type.OnTaskSuccess.raiseEvent(param, null, null, null);
        return execution.getString("state");
	}
	
	/**
	 * Derives the final state from the counter. For example, with 10 tasks: 0 failed gives S, 3
	 * failed gives P, and 10 failed gives F. Zero tasks with zero failures counts as S.
	 */
	private static void setStateWhenSuccess(DataCopyParam param, DynamicObject execution) {
		Counter counter = param.getCounter();
		int totalCount = counter.getTotalCount();
		int failedCount = counter.getFailedCount();
		if(failedCount == 0)
			execution.set("state", 'S'); // S: 所有任务成功
		else if (failedCount < totalCount)
			execution.set("state", 'P'); // P: 部分任务成功
		else
			execution.set("state", 'F'); // F: 所有任务失败	
	}
	/**
	 * For each next_task row: the trigger is reloaded, disabled ones are skipped with an info log,
	 * and the rest are created as POST without params or data. That path applies the
	 * running-execution check, so a trigger that is still running is logged and not started.
	 */
	private static void invokeNextTriggers(DataCopyParam param) {
		DynamicObjectCollection entries = param.getTrigger().getDynamicObjectCollection("next_tasks");
		for (DynamicObject entry : entries) {
			DynamicObject next_task = entry.getDynamicObject("next_task");
			if (next_task != null) {
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(next_task.get("id"),
						"isc_data_copy_trigger");
				if(!trigger.getBoolean("enable")) {
					logger.info("后置方案[" + trigger.getString("name") + "]状态为禁用状态，必须启用后才能执行");
					continue;
				}
				DynamicObject execution = DataCopyTask.create(trigger, null, InitType.POST);
				if (execution == null) {
					logger.info("后置方案[" + trigger.getString("name") + "]正在执行中，必须完成后才能再次执行");
				} else {
					DataCopyTask.start(execution);
				}
			}
		}
	}

	/**
	 * Always reloads the execution by id and saves state X for a cancelled task or F otherwise,
	 * together with the counters. Only the last attempt (lastTry) notifies the callback, sends
	 * messages and raises OnTaskFailed; earlier attempts just persist the state.
	 */
	public static void setFailed(DataCopyParam param, Throwable error, Callback callback, boolean lastTry) {
		Long id = D.l(param.getExecutionId());
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(id,ISC_DATA_COPY_EXECUTION);
		execution.set("end_time", new Date());
		execution.set(STATE, error instanceof TaskCancelException ? "X" : "F");
	    DataCopyTask.refreshCounter(param, execution);
		Util.save(execution);
		if (lastTry) {
			DataCopyTask.notifyBiz(param, callback, error);
			MessageSender.executeSend(execution);	
	        DataCopyEvent.Type.OnTaskFailed.raiseEvent(param, null, null, error);
		}
	}
	/**
	 * Count fields are overwritten with the counter's values. Time and byte fields are added to
	 * what the record already holds, so repeated runs of one execution accumulate. exec_time is
	 * reset to 0 and recomputed only for states S, F or P when both times are positive. For
	 * example, start 1,000,000 and end 1,000,500 give 500.
	 */
	private static void refreshCounter(DataCopyParam param, DynamicObject execution) {
		Counter counter = param.getCounter();
		execution.set("total_count", counter.getTotalCount());
		execution.set("success_count", counter.getSuccessCount());
		execution.set("failed_count", counter.getFailedCount());
		execution.set("ignored_count", counter.getIgnoredCount());
    	execution.set("prepare_time", execution.getLong("prepare_time") + counter.getPrepareTime());
		execution.set("read_time", execution.getLong("read_time") + counter.getReadTime());
		execution.set("convert_time", execution.getLong("convert_time") + counter.getConvertTime());
    	execution.set("load_time", execution.getLong("load_time") + counter.getLoadTime());
    	execution.set("read_bytes", execution.getLong("read_bytes") + counter.getReadBytes());
    	execution.set("load_bytes", execution.getLong("load_bytes") + counter.getLoadBytes());
		execution.set("thread_count", counter.getThreadCount());
		execution.set("batch_size", counter.getBatchSize());
		execution.set("exec_time", 0);
		String state = execution.getString("state");
		if("S".equals(state) || "F".equals(state) || "P".equals(state)) { // 失败、成功、部分成功
		    long startTime = counter.getStartTime();
		    long endTime = D.l(execution.getDate("end_time"));
		    if(endTime > 0 && startTime > 0)
		        execution.set("exec_time", endTime - startTime);
		}
	}
	/**
	 * Increments the trigger's total_count and sets start_time, then saves through the "save"
	 * operation rather than by direct SQL.
	 */
	private static void updateTrigger(DynamicObject execution) {
		Object triggerId = execution.get(DATA_COPY_TRIGGER_ID);
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
		trigger.set("total_count", trigger.getLong("total_count") + 1);
		trigger.set("start_time", new Date());
		OperationServiceHelper.executeOperate("save", "isc_data_copy_trigger",
				new DynamicObject[] { trigger },
				OperateOption.create());
	}
	/**
	 * Creates with neither callback nor parent. When params is null as well, the running-execution
	 * check applies.
	 */
	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, InitType type) {
		return create(trigger, params, null, null, type);
	}
	/**
	 * 以推送方式创建执行实例
	 * 
	 * @param id
	 * @param data
	 * @return
	 */
	public static DynamicObject create(long id, Object data) {
		// Pushed data is non-null here, so create skips the running-execution check.
		return create(id, data, InitType.PUSH);
	}

	public static DynamicObject create(long id, Object data, InitType type) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
		// A null type falls back to PUSH.
		InitType typeX = type == null ? InitType.PUSH : type;
		return create(trigger, null, null, null, data, typeX);
	}

	/**
	 * 以API异步方式创建执行实例
	 * 
	 * @param id
	 * @param data
	 * @param callback
	 * @return
	 */
	public static DynamicObject create(long id, Object data, Callback callback) {
		// API asynchronous creation carries the caller's callback, which createDataCopyExecution
		// serializes into callback_info.
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
		return create(trigger, null, callback, null, data, InitType.API_ASYN);
	}

	/**
	 * Same as the id-based API overload, but the trigger is found by its number through
	 * DataCopyOpenApi.getTrigger.
	 */
	public static DynamicObject createByNumber(String trigger_number, Object data, Callback callback) {
		DynamicObject trigger = DataCopyOpenApi.getTrigger(trigger_number);
		return create(trigger, null, callback, null, data, InitType.API_ASYN);
	}

	/**
	 * Passes null data, so the params-versus-data rule and the running check depend only on
	 * params.
	 */
	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, Callback callback,
			DynamicObject parent_execution, InitType type) {
		return create(trigger, params, callback, parent_execution, null, type);
	}

	/**
	 * 内部创建执行实例，带并发互斥检查
	 * 
	 * @param trigger
	 * @param params  不能与data同时存在
	 * @param callback
	 * @param parent_execution
	 * @param data    不能与params同时存在
	 * @param type
	 * @return
	 */
	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, Callback callback,
			DynamicObject parent_execution, Object data, InitType type) {
		// Params and data are mutually exclusive; supplying both is rejected before anything is
		// saved.
		if (params != null && data != null)
			throw new IllegalArgumentException(ResManager.loadKDString("参数与数据不可同时提供！", "DataCopyTask_23", "isc-iscb-platform-core"));
		// The running-execution check applies only to plain runs. Runs with params or pushed data
		// may overlap a running execution of the same trigger.
		if (params == null && data == null) {
			DynamicObject execution = findRunningExecutions(trigger);
			if (execution != null) {
				logger.info("trigger is running. number=" + trigger.get("number"));
				return null;
			}
		}
		DynamicObject exe = createDataCopyExecution(trigger, params, callback, parent_execution, data, type,null,null);
		// The trigger's counter and time are updated only after the execution record exists.
		refreshTriggerInfo(trigger);
		String message = "execution is created. number=" + exe.get("number") + ", id=" + exe.getPkValue() + ", trigger="
				+ trigger.get("number");
		logger.info(message);
		return exe;
	}

	/**
	 * Synchronous creation without extra parameters.
	 */
	public static DynamicObject createSyncExecution(DynamicObject trigger, Object data) {
		return createSyncExecution(trigger, data, null);
	}

	/**
	 * Uses the trigger's configured source and target systems.
	 */
	public static DynamicObject createSyncExecution(DynamicObject trigger, Object data, Map<String, Object> params) {
		return createSyncExecutionX(trigger, data, params,null,null);
	}
	/**
	 * 支持实时指定数据源
	 * @param trigger
	 * @param data
	 * @param params
	 * @param realDataSource  如果为空，则从方案中获取系统
	 * @return
	 */
	public static DynamicObject createSyncExecutionX(DynamicObject trigger, Object data, Map<String, Object> params,String realDataSource,String realDataTarget) {
		// No running-execution check here. API_SYNC makes the record start in state R with
		// execute_count 1, because the caller runs it immediately.
		DynamicObject exe = createDataCopyExecution(trigger, params, null, null, data, InitType.API_SYNC,realDataSource,realDataTarget);
		refreshTriggerInfo(trigger);
		String message = "create Sync Execution . number=" + exe.get("number") + ", id=" + exe.getPkValue() + ", trigger="
				+ trigger.get("number");
		logger.info(message);
		return exe;
	}

	/**
	 * Bumps the trigger's trigged time and total_count in a single UPDATE on a connection from
	 * TX.__getAloneConnection. The increment happens in SQL, so concurrent creations cannot
	 * overwrite each other's count. The connection is closed in finally.
	 */
	public static void refreshTriggerInfo(DynamicObject trigger) {
    	String sql = "UPDATE t_isc_data_copy_trigger SET ftrigged_time=?, ftotal_count = ftotal_count+1 WHERE fid=?";
		Connection cn = TX.__getAloneConnection("ISCB", false, "t_isc_data_copy_trigger");
    	try {
			DbUtil.executeUpdate(cn, sql, Arrays.asList(
					new Timestamp(System.currentTimeMillis()),
					trigger.getLong("id")
			), Arrays.asList(java.sql.Types.TIMESTAMP, java.sql.Types.BIGINT));
    	} finally {
			DbUtil.close(cn, true);
    	}
	}
	/**
	 * Builds the batch parent record: type 2, state C, and number and name both derived from a
	 * hash of a random UUID. Children point to it through parent_execution, and updateParentState
	 * later moves it to S. The save operation's result goes through CommonUtil.check.
	 */
	public static DynamicObject createParentExecution() {
        DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ISC_DATA_COPY_EXECUTION);
        // For example, a 16-digit hex hash plus "Parent" gives a 22-character number; the
        // 30-character cap below keeps it within the column limit.
        String number = Long.toHexString(Hash.mur64(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))).toUpperCase() +"Parent";
		if(number.length() > 30)
			number = number.substring(0, 30);
        long id = IDService.get().genLongId(RequestContext.get().getTenantId(), ISC_DATA_COPY_EXECUTION);
        exe.set("id", id);
        exe.set("number", number);
        exe.set("name", number);
        exe.set("status", "C");
        exe.set("state", "C");
        exe.set("enable", "1");
        exe.set("type", "2");
        exe.set("execute_count",0);
        exe.set("creator", RequestContext.get().getUserId());
        exe.set("createtime", new Timestamp(System.currentTimeMillis()));
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_data_copy_execution",
                new DynamicObject[] { exe }, OperateOption.create()));
		return exe;
	}

	/**
	 * Precedence for the source: an explicit data-source number is looked up. Otherwise the
	 * trigger's new_source_system_id is used when non-zero, and failing that the schema's
	 * data_source_id.
	 */
	public static long getRealSourceSystem(DynamicObject trigger,String dataSource) {
		if(StringUtil.isEmpty(dataSource)) {
			if(trigger.getLong("new_source_system_id") != 0)
				return trigger.getLong("new_source_system_id");
			else {
				DynamicObject dataCopySchema = DataCopySchema.get(trigger.getLong("data_copy_id"));
				return dataCopySchema.getLong("data_source_id");
			}
		} else {
			return getDataSourceIdByNumber(dataSource);
		}
	}
	/**
	 * Same precedence for the target, ending with the schema's data_target_id.
	 */
	public static long getRealTargetSystem(DynamicObject trigger,String dataSource) {
		if(StringUtil.isEmpty(dataSource)) {
			if(trigger.getLong("new_target_system_id") != 0)
				return trigger.getLong("new_target_system_id");
			else {
				DynamicObject dataCopySchema = DataCopySchema.get(trigger.getLong("data_copy_id"));
				return dataCopySchema.getLong("data_target_id");
			}
		} else {
			return getDataSourceIdByNumber(dataSource);
		}
	}
	/**
	 * An unknown data-source number raises IscBizException rather than returning 0.
	 */
	private static long getDataSourceIdByNumber(String dataSource) {
		DataSource ds = DataSource.get(dataSource);
		if(ds != null)
			return ds.getId(); 
		else
			throw new IscBizException(String.format(ResManager.loadKDString("未找到编码为%s的数据源", "DataCopyTask_24", "isc-iscb-platform-core"),dataSource));
	}
	/**
	 * Builds and saves the execution record shared by every create path. Both checks run before
	 * anything is built, so a rejected call leaves no record behind. The number, name, parameters,
	 * callback, pushed data, parent link and real source and target systems are then filled in.
	 * The record is saved inside a NEW_DCE trace.
	 */
	private static DynamicObject createDataCopyExecution(DynamicObject trigger, Map<String, Object> params,
			Callback callback, DynamicObject parent_execution, Object data, InitType type,String realDataSourceNumber,String realDataTargetNumber) {
		// Only API_SYNC and SF_SYNC are rejected for triggers with a mutex name; SCRIPT_SYNC
		// passes this check.
		if (isSyncInvokeAndConfigMutex(trigger, type))
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案（%s）设置了互斥标志，禁止同步调用。", "DataCopyTask_26",
					"isc-iscb-platform-core"), trigger.get("number")));
		// A disabled trigger is refused only when the application's enable-control parameter is
		// on.
		if (!D.x(trigger.get("enable")) && AppParameterServiceHelper.isEnableControl())
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案（%s）未启用，禁止执行。", "DataCopyTask_27",
					"isc-iscb-platform-core"), trigger.get("number")));
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ISC_DATA_COPY_EXECUTION);
		long id = IDService.get().genLongId();
		String number = DataCopyTask.generateExecutionNumber(trigger);
		exe.set("id", id);
		exe.set("number", number);
		exe.set("name", DataCopyTask.generateExecutionName(trigger, data, type));
		exe.set("data_copy_trigger", trigger);
		exe.set("data_copy_schama", trigger.get("data_copy"));
		exe.set("status", "C");
		exe.set("host", TaskManager.getInstanceId());
		// Synchronous types are run by their caller straight away, so they start in R with a start
		// time and execute_count 1. The others stay in C with a count of 0 until a job picks them
		// up.
		if (InitType.API_SYNC == type || InitType.SF_SYNC == type || InitType.SCRIPT_SYNC == type) {
			exe.set("start_time", new Timestamp(System.currentTimeMillis()));
			exe.set("state", "R");
			exe.set("execute_count", 1);
		} else {
			exe.set("state", "C");
			exe.set("execute_count",0);
		}
		exe.set("enable", "1");
		// 多个任务计数器默认给-1
		exe.set("total_count", -1);// 总任务数
		exe.set("success_count", -1);// 成功数
		exe.set("failed_count", -1);// 失败数
		exe.set("ignored_count", -1);//忽略数
		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));
		exe.set("modifytime", new Timestamp(System.currentTimeMillis()));
        // Caller values take precedence over trigger defaults (see getParams_value).
        exe.set("params_entryentity", createParams(trigger, exe, params));
        String callback_info;
		// An explicit callback is serialized to JSON; otherwise the trigger's stored callback_info
		// is copied.
		if (callback != null) {
			callback_info = JSON.toJSONString(callback);
		} else {
			callback_info = D.s(trigger.get("callback_info"));
		}
		exe.set("callback_info", callback_info);

		// This may override the state with B for batched data, so it must run after the C or R
		// assignment above.
		handlePushData(trigger, data, type, exe);
		// Type 1 marks a batch child and 0 a standalone run; parents created by
		// createParentExecution use 2.
		if (parent_execution != null) {
		    exe.set("parent_execution", parent_execution);
		    exe.set("type", "1");
		} else {
		    exe.set("type", "0");
		}
		// The realDataSourceNumber and realDataTargetNumber values may be null, in which case the
		// trigger or schema defaults apply.
		exe.set("real_source_system", getRealSourceSystem(trigger,realDataSourceNumber));
		exe.set("real_target_system", getRealTargetSystem(trigger,realDataTargetNumber));
		exe.set("job_mutex", trigger.get("job_mutex"));
        TraceStack.run(TraceType.NEW_DCE, number, id, new TraceTask() {
            @Override
            public void run() {
                SaveServiceHelper.save(new DynamicObject[] { exe });
            }
        });
		return exe;
	}

	/**
	 * Uses the trigger's configured source with no override.
	 */
	public static long getRealSourceSystem(DynamicObject trigger) {
		return getRealSourceSystem(trigger, null);
	}
	/**
	 * Uses the trigger's configured target with no override.
	 */
	public static long getRealTargetSystem(DynamicObject trigger) {
		return getRealTargetSystem(trigger, null);
	}
	/**
	 * Stores the full pushed data as JSON in source_data_tag and a short label in source_data. A
	 * non-null source_data is what later makes start submit the job in pushed-data mode. The label
	 * and state depend on the first matching case, in this order: batch filter data with a current
	 * batch id, ES redo, hub event, event-trigger compensation, and plain push.
	 */
	private static void handlePushData(DynamicObject trigger, Object data, InitType type, DynamicObject exe) {
		if (data != null) {
            String str = Json.toString(data, true);
            // Batch filter data is tied to the current batch id through taskstage and given state
            // B instead of C.
            if (str.contains("$is_filter") && DataCopyTaskStage.getBatchId() != null) {
                exe.set(SOURCE_DATA, ResManager.loadKDString("{任务分批数据}", "DataCopyTask_29", "isc-iscb-platform-core"));
                exe.set("taskstage", DataCopyTaskStage.getBatchId());
                exe.set(STATE, "B");
            } else if (InitType.REDO_BY_ES == type) {
                exe.set(SOURCE_DATA,
                        ResManager.loadKDString("{ES日志构造的源数据}", "DataCopyTask_30", "isc-iscb-platform-core"));
            } else if (InitType.ISC_HUB_EVT == type) {
                exe.set(SOURCE_DATA,
                        ResManager.loadKDString("{HUB事件推送的源数据}", "DataCopyTask_31", "isc-iscb-platform-core"));
            } else if (str.contains("filter_column") && "event".equals(trigger.get("trigger_type"))) {
                exe.set(SOURCE_DATA, ResManager.loadKDString("{事件监听补偿}", "DataCopyTask_32", "isc-iscb-platform-core"));
            } else {
                exe.set(SOURCE_DATA, ResManager.loadKDString("{推送的源数据}", "DataCopyTask_33", "isc-iscb-platform-core"));
            }
			exe.set(SOURCE_DATA_TAG, str);
		}
	}

	/**
	 * True for API or service-flow synchronous calls on a trigger that has a mutex name.
	 */
	private static boolean isSyncInvokeAndConfigMutex(DynamicObject trigger, InitType type) {
		return (type == InitType.API_SYNC || type == InitType.SF_SYNC)
				&& D.s(trigger.get("mutex_name")) != null;
	}

	/**
	 * Event triggers receiving data that contains "filter_column" are labeled MANUAL_COM, except
	 * for script compensation types. For example, a PUSH call on an event trigger named "Sync"
	 * with such data is named "[manual compensation label]Sync". Names are capped at 50 characters
	 * as in saveOmitExecution.
	 */
	public static String generateExecutionName(DynamicObject trigger, Object data, InitType type) {
        boolean scriptCompensate = InitType.SCRIPT_SYNC.equals(type) || InitType.SCRIPT_ASYN.equals(type);
		if (!scriptCompensate && data != null) {
			String str = Json.toString(data, true);
			if (str.contains("filter_column") && "event".equals(trigger.get("trigger_type"))) {
				type = InitType.MANUAL_COM;
			}
		}
		String name = "[" + type + "]" + D.s(trigger.get("name"));
		if (name.length() > 50)
			name = name.substring(0, 48) + "..";
		return name;
	}

	/**
	 * The number is the 32-digit form of a freshly generated id (separate from the execution id)
	 * joined by "-" to the trigger number. It is cut to 30 characters and then passed to
	 * DataCopyDebugger.decorateNumber.
	 */
	public static String generateExecutionNumber(DynamicObject trigger) {
		long id = IDService.get().genLongId();
		String number = Hash.longToDigital32(id) + "-" + trigger.get("number");
		if (number.length() > 30)
			number = number.substring(0, 30);
		return DataCopyDebugger.decorateNumber(number);
	}

	/**
	 * Rebuilds the execution's parameter rows from the trigger's rows, after clearing any existing
	 * rows. Each value comes from getParams_value, so caller values override defaults per
	 * parameter name.
	 */
	public static DynamicObjectCollection createParams(DynamicObject trigger, DynamicObject exe, Map<String, Object> params) {
	    DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection("params_entryentity");
	    DynamicObjectCollection triggerParamsEntries = trigger.getDynamicObjectCollection("params_entryentity"); 
	    exeParamsEntries.clear();             
	    for (DynamicObject t : triggerParamsEntries) {                 
	        DynamicObject rowObj = exeParamsEntries.addNew();                 
	        String name = t.getString("params_name");                 
	        rowObj.set("params_name", name);                 
	        rowObj.set("params_label", t.getString("params_label"));     
	        rowObj.set("params_data_type", t.getString("params_data_type"));     
	        rowObj.set("params_value", getParams_value(params, t, name));     
	    }         
	    return exeParamsEntries;     
	}

	/**
	 * A caller value wins when present and non-null; otherwise the trigger's default is used. A
	 * List is stored as JSON and rejected when longer than 2000 characters. For example, a
	 * 2500-character list fails with its length and first 100 characters in the message.
	 */
	private static Object getParams_value(Map<String, Object> params, DynamicObject t, String name) {
		Object o = null;
		if (params != null) {
			o = params.get(name);
		}
		if (o != null) {
			if(o instanceof List) {
				String s = JSON.toJSONString(o);
				if(s.length() > 2000) {
					throw new IscBizException(String.format(ResManager.loadKDString("列表参数：%1$s的参数值太长，总长度：%2$s,前一百个字符为：%3$s", "DataCopyTask_34", "isc-iscb-platform-core"), 
							name, s.length(), s.substring(0, 100)));
				}
				return s;
			} else {
			    return o;
			}
		} else {
			return t.get("params_value");
		}
	}

    /**
     * Finds any execution of the trigger in state R whose modifytime falls within the last 30,000
     * ms. An R record left unchanged for longer no longer blocks new runs.
     */
    private static DynamicObject findRunningExecutions(DynamicObject trigger) {
        Timestamp deadline = new Timestamp(System.currentTimeMillis() - 30 * 1000);// 30秒内无变化认为已经失效
        QFilter filter = new QFilter("data_copy_trigger", "=", trigger.getPkValue()).and(new QFilter("state", "=", "R"))
                .and(new QFilter("modifytime", ">", deadline));
		DynamicObject exe = BusinessDataServiceHelper.loadSingle("isc_data_copy_execution", "id", new QFilter[] {filter});
		return exe;
    }

	/**
	 * Same as the six-argument create, but with explicit source and target data-source numbers and
	 * without the params/data exclusivity rule or the running-execution check.
	 */
	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, Callback callback,
	                                   DynamicObject parent_execution, Object data, InitType type, String realDataSourceNumber, String realDataTargetNumber) {
		DynamicObject exe = DataCopyTask.createDataCopyExecution(trigger, params, callback, parent_execution, data, type, realDataSourceNumber, realDataTargetNumber);
		refreshTriggerInfo(trigger);
		String message = "execution is created. number=" + exe.get("number") + ", id=" + exe.getPkValue() + ", trigger="
				+ trigger.get("number");
		logger.info(message);
		return exe;
	}


	static {
        // Functions are initialised before the account monitors are scheduled. The finally block
        // logs a fresh Exception as info, so the stack of whichever caller first loaded this class
        // is recorded even if initialisation failed.
        try {
            Functions.init();
            init();
		} finally {
		    try {
	            logger.info("find-isc-starter", new Exception("这不是异常，仅用于追溯是哪个调用者首次调用了本类"));
		    } catch(Throwable e) {
		        // Failure to write that trace is only logged, so it cannot break class
		        // initialisation.
		        logger.warn("find-isc-starter2", e);
		    }
		}
	}
	/**
	 * For each account, schedules DataCopyEnv, DataCopyTaskMonitor, EventLogCleaner,
	 * ServiceFlowProcessInstMonitor and DataBaseLinkStateMonitor with staggered delays plus random
	 * jitter. The global TimerTask, JobNotifier and CheckIfSystemIsBusy are then scheduled once,
	 * using the last account's context. Any failure is only logged, so loading the class never
	 * fails here.
	 */
	private static void init() {
		try {
			int delay = 0;
            RequestContext ctx = null;
            for (Account c : AccountUtils.getAllAccountsOfCurrentEnv()) {
                ctx = ContextUtil.createRequestContext(c.getAccountId(), c.getTenantId());
                logger.info(
                        "环境初始化任务开始创建，账套：" + c.getAccountId() + "@" + c.getTenantId() + "; 实际：" + ctx
                                .getAccountId() + "@" + ctx.getTenantId());
                // For the first account, delay goes 0, 2, 3, 4, 5 across the five tasks. The
                // ranges are 0..19, 27..146, 75..254, 204..443 and 205..504. The next account
                // starts its environment task at 25 plus jitter.
                ScheduleManager.submit(new DataCopyEnv(c.getAccountId()), ctx, delay++ * 5 + rnd.nextInt(20));
                DataCopyTaskMonitor monitor = new DataCopyTaskMonitor(c.getAccountId());
                ScheduleManager.submit(monitor, ctx, ++delay + rnd.nextInt(120) + 25);
                EventLogCleaner cleaner = new EventLogCleaner(c.getAccountId());
                ScheduleManager.submit(cleaner, ctx, ++delay * 5 + rnd.nextInt(180) + 60);
                ServiceFlowProcessInstMonitor monitor1 = new ServiceFlowProcessInstMonitor(c.getAccountId());
                ScheduleManager.submit(monitor1, ctx, ++delay + rnd.nextInt(240) + 200);
				DataBaseLinkStateMonitor monitor2 = new DataBaseLinkStateMonitor(c.getAccountId());
				ScheduleManager.submit(monitor2, ctx, ++delay + rnd.nextInt(300) + 200);
                logger.info(
                        "环境初始化任务创建成功，账套：" + c.getAccountId() + "@" + c.getTenantId() + "; 实际：" + ctx
                                .getAccountId() + "@" + ctx.getTenantId());
			}
			// The global tasks are scheduled only when at least one account exists, since they
			// need a request context.
			if (ctx != null) {
			    ScheduleManager.submit(new TimerTask(), ctx, 1);
			    ScheduleManager.submit(new JobNotifier(), ctx, 60);
			    ScheduleManager.submit(new CheckIfSystemIsBusy(), ctx, 60);
			}
		} catch (Throwable e) {
			logger.warn("isc-init-failed", e);
		}
	}
}
