/*
 * Creates, starts and closes out execution records of the isc_data_comp_exe entity for a data
 * comparison definition, and writes per-row detail logs for it. A caller builds a record with
 * create, createExe or createExecution, which copy the definition's parameter and data-scope rows
 * and save it in state "C". It then hands the record to start, which queues a DataCompThread on
 * JobEngine. When a run ends, setSuccess or setFailed takes the counts from DataCompParam's
 * Counter, derives the final state in refreshCounter and stores it. After a successful run, data
 * compensation may be started. Rows that fail or differ go to isc_data_comp_exe_det through
 * saveErrorLog.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.datacomp.util.ResultType;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * The task's own execute does nothing, and all the helpers here are static, so the class mostly
 * serves as a holder for execution-lifecycle operations.
 */
public class DataCompTask extends AbstractTask {

	private static final String DATA_SCOPE = "data_scope";
	
	/**
	 * Counter field keys. New executions set both target counters to -1 and set source_count to 0;
	 * refreshCounter later overwrites them with real counts.
	 */
	private static final String TAR_NO_SYN_COUNT = "tar_no_syn_count";
	private static final String TAR_NO_EXIST_COUNT = "tar_no_exist_count";
	private static final String SOURCE_COUNT = "source_count";
	/**
	 * State code that create looks for to refuse a second concurrent run of the same definition.
	 */
	private static final String STATE_RUNNING = "R";
	private static final String SQL_EQUALS = "=";
	private static final String STATE = "state";
	
	
	private static final String PARAMS_ENTRYENTITY = "params_entryentity";
	private static final String PARAM_TYPE = "param_type";
	private static final String PARAM_TITLE = "param_title";
	private static final String PARAM_NAME = "param_name";
	private static final String STRATEGY = "strategy";
	private static final String DATA_COMP = "data_comp";
	private static final String ID = "id";
	private static final String ENTITY_ISC_DATA_COMP_EXE = "isc_data_comp_exe";
	private static final String NUMBER = "number";

	/**
	 * 消息长度超过此值时，完整消息写入message_tag
	 */
	private static final int MAX_LENGTH = 290;

	/**
	 * Only calls without params (params == null) are checked for a running execution; in that case
	 * the method logs a warning and returns null, so callers must handle null. Any call with
	 * params always creates a new record, even while another run is active.
	 */
	public static DynamicObject create(DynamicObject dataComp, Map<String, Object> params, InitType type) {	
		if (params == null) {
			DynamicObject exe = findRunningExecutions(dataComp);
			if (exe != null) {
				logger.warn("datacomp is running. number=" + dataComp.get(NUMBER));
				return null;
			}
		}
		return createExe(dataComp, params, type);
	}
	public static DynamicObject createExe(DynamicObject dataComp, Map<String, Object> params, InitType type) {
		DynamicObject exe = createDataCompExecution(dataComp, params, type);
		String message = "execution is created. number=" + exe.get(NUMBER) + ", id=" + exe.getPkValue() + ", dataComp =" + dataComp.get(NUMBER);
		logger.info(message);
		return exe;
	}


	/**
	 * Builds and persists a new execution in state "C" with fresh id, number, creator and create
	 * time. The save result goes through CommonUtil.check, so a failed save surfaces there instead
	 * of returning an unsaved object.
	 */
	private static DynamicObject createDataCompExecution(DynamicObject dataComp, Map<String, Object> params, InitType type) {

		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COMP_EXE);
		String strategy = dataComp.getString(STRATEGY);
		exe.set(ID, newId());
		exe.set(NUMBER, generateExecutionNumber(dataComp));
		exe.set(DATA_COMP, dataComp);
		exe.set(STRATEGY, strategy);
		exe.set(STATE, "C");
		exe.set(SOURCE_COUNT, 0);
		exe.set(TAR_NO_EXIST_COUNT, -1);
		exe.set(TAR_NO_SYN_COUNT, -1);
		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));


		exe.set(PARAMS_ENTRYENTITY, createParams(dataComp, exe, params));
		exe.set(DATA_SCOPE, createFilterParams(dataComp, exe, params));

		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COMP_EXE, new DynamicObject[] { exe }, OperateOption.create()));

		return exe;
	}


	private static long newId() {
		// Ids come from IDService per tenant and entity, so ids are assigned before saving and can
		// be logged or referenced at once.
		return IDService.get().genLongId(RequestContext.get().getTenantId(), ENTITY_ISC_DATA_COMP_EXE);
	}

	/**
	 * The number is a hash of a random UUID, upper-cased, followed by "-" and the definition
	 * number, and cut to 30 characters. For example, a 9-character prefix plus a 25-character
	 * definition number gives 34 characters, so the last 4 characters of the definition number are
	 * dropped. Uniqueness therefore rests on the random prefix, not on the suffix.
	 */
	public static String generateExecutionNumber(DynamicObject dataComp) {
		String number = Hash.mur32(new Object[] { UUID.randomUUID() }).toUpperCase() + "-" + dataComp.get(NUMBER);
		if (number.length() > 30) {
			number = number.substring(0, 30);
		}
		return number;
	}

	/**
	 * 查询是否有正在运行中的任务
	 *
	 * @param dataComp
	 * @return
	 */
	private static DynamicObject findRunningExecutions(DynamicObject dataComp) {
		QFilter filter = new QFilter(DATA_COMP, SQL_EQUALS, dataComp.getPkValue()).and(new QFilter(STATE, SQL_EQUALS, STATE_RUNNING));
		return BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_COMP_EXE, "id", new QFilter[] { filter });
	}

	/**
	 * Rebuilds the execution's parameter rows from the definition's rows. Existing rows are
	 * cleared first, so calling it twice does not duplicate them. Each value is looked up in
	 * params by param_name. Collections and arrays are stored as JSON text, other values are
	 * stored as they are, and a null map or a missing name leaves the value null.
	 */
	public static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		exeParamsEntries.clear();
		for (DynamicObject t : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			String name = t.getString(PARAM_NAME);
			rowObj.set(PARAM_NAME, name);
			rowObj.set(PARAM_TITLE, t.getString(PARAM_TITLE));
			rowObj.set(PARAM_TYPE, t.getString(PARAM_TYPE));
			Object value = params == null ? null : params.get(name);
			if (value instanceof Collection || value instanceof Object[]) {
				rowObj.set("param_value", Json.toString(value, true));
			}else {
				rowObj.set("param_value", value);
			}
		}
		return exeParamsEntries;
	}
	
	/**
	 * Copies the eight filter columns of each data-scope row as strings, keeping row order so that
	 * brackets and links still pair up when the filter is later rebuilt.
	 */
	public static Object createFilterParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(DATA_SCOPE);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(DATA_SCOPE);
		exeParamsEntries.clear();
		for (DynamicObject t : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			rowObj.set("filter_left_bracket", t.getString("filter_left_bracket"));
			rowObj.set("filter_column", t.getString("filter_column"));
			rowObj.set("filter_label", t.getString("filter_label"));
			rowObj.set("filter_compare", t.getString("filter_compare"));
			rowObj.set("filter_value_var", t.getString("filter_value_var"));
			rowObj.set("filter_value_fixed", t.getString("filter_value_fixed"));
			rowObj.set("filter_right_bracket", t.getString("filter_right_bracket"));
			rowObj.set("filter_link", t.getString("filter_link"));

		}
		return exeParamsEntries;
	}

	/**
	 * Marks an execution as ended after an error. refreshCounter sets state "X" for a
	 * TaskCancelException and "F" otherwise, then stores the counts. Unlike setSuccess, it saves
	 * through Util.save rather than direct SQL.
	 */
	public static void setFailed(DataCompParam param, Throwable error, boolean b) {
		Long id = D.l(param.getExecutionId());
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_DATA_COMP_EXE);
		execution.set("end_time", new Date());
		refreshCounter(param, execution, error); 
		Util.save(execution);
	}

	/**
	 * 按已有执行记录创建新的执行记录
	 * @param dataEntity
	 */
	public static DynamicObject createExecution(DynamicObject dataEntity) {
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COMP_EXE);
		exe.set(ID, newId());
		exe.set(NUMBER, dataEntity.get(NUMBER));
		exe.set(DATA_COMP, dataEntity.get(DATA_COMP));
		Object strategy = dataEntity.get(STRATEGY);
		exe.set(STRATEGY, strategy);
		exe.set(STATE, dataEntity.get(STATE));
		exe.set(SOURCE_COUNT, 0);
		if ("CheckExist".equals(strategy)) {
			exe.set(TAR_NO_EXIST_COUNT, -1);
		} else if ("CheckUpdate".equals(strategy)) {
			exe.set(TAR_NO_SYN_COUNT, -1);
		}
		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));
		// Uses the private overload, which copies the stored param_value text as it is instead of
		// looking values up in a map.
		exe.set(PARAMS_ENTRYENTITY, createParams(dataEntity, exe));
		exe.set(DATA_SCOPE, createFilterParams(dataEntity, exe, null));

		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COMP_EXE, new DynamicObject[] { exe }, OperateOption.create()));

		return exe;
	}
	
	
	/**
	 * Parameter values already sit in the source execution as strings, so they are copied without
	 * any JSON conversion.
	 */
	private static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject exe) {
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		exeParamsEntries.clear();
		for (DynamicObject t : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			String name = t.getString(PARAM_NAME);
			rowObj.set(PARAM_NAME, name);
			rowObj.set(PARAM_TITLE, t.getString(PARAM_TITLE));
			rowObj.set(PARAM_TYPE, t.getString(PARAM_TYPE));
			rowObj.set("param_value", t.getString("param_value"));
		}
		return exeParamsEntries;
	}


	
	/**
	 * How an execution was started. toString returns the localized label, which is used wherever
	 * the type is shown as text.
	 */
	public enum InitType {

		/**
		 * API_异步
		 */
		API_ASYN(new MultiLangEnumBridge("API_异步", "DataCompTask_0","isc-iscb-platform-core")),
		/**
		 * API_同步
		 */
		API_SYNC(new MultiLangEnumBridge("API_同步", "DataCompTask_1","isc-iscb-platform-core")),
		/**
		 * 推送
		 */
		PUSH(new MultiLangEnumBridge("推送", "DataCompTask_2","isc-iscb-platform-core")),
		/**
		 * 定时
		 */
		TIMER(new MultiLangEnumBridge("定时", "DataCompTask_3","isc-iscb-platform-core")),
		/**
		 * 人工
		 */
		MANUAL(new MultiLangEnumBridge("人工", "DataCompTask_4","isc-iscb-platform-core")),
		/**
		 * 人工补偿
		 */
		MANUAL_COM(new MultiLangEnumBridge("人工补偿", "DataCompTask_5","isc-iscb-platform-core")),
		/**
		 * 后置
		 */
		POST(new MultiLangEnumBridge("后置", "DataCompTask_6","isc-iscb-platform-core")),
		/**
		 * 服务编排_异步
		 */
		SF_ASYN(new MultiLangEnumBridge("服务编排_异步", "DataCompTask_7","isc-iscb-platform-core")),
		/**
		 * 服务编排_同步
		 */
		SF_SYNC(new MultiLangEnumBridge("服务编排_同步", "DataCompTask_8","isc-iscb-platform-core"));

		private MultiLangEnumBridge description;

		private InitType(MultiLangEnumBridge description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return this.description.loadKDString();
		}
	}

	/**
	 * Nothing runs through the scheduler entry point; runs are queued with start.
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// noop
	}

	/**
	 * Submits only the primary key, so the execution must already be saved, and the thread loads
	 * its own data by id.
	 */
	public static void start(DynamicObject execution) {
		long id = D.l(execution.getPkValue());
		JobEngine.submit(new DataCompThread(id));
		logger.info("execution is submitted. number=" + execution.get(NUMBER));
	}

	/**
	 * A run that found rows with duplicate candidate keys on the source side (duplicate count > 0)
	 * is passed to refreshCounter as an IscBizException. Its state therefore becomes "F" even
	 * though this is the success path. After the state is set, the counts are written with direct
	 * SQL, and then compensation may be started.
	 */
	public static void setSuccess(DataCompParam param) {
		String executionId = param.getExecutionId();
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, ENTITY_ISC_DATA_COMP_EXE);
		execution.set("end_time", new Date());

		refreshCounter(param, execution, param.getCounter().getSrc_Duplicate_Count() <= 0 ? null : new IscBizException(ResManager.loadKDString("请注意源单存在多行候选键相同的数据！", "DataCompTask_9", "isc-iscb-platform-core", new Object[0])));

		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Direct SQL also writes ftar_no_same_count, which refreshCounter does not set on the
		// entity. fstate takes the state just computed in memory.
		String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?,  fend_time=?, fstate=?, fsource_count=?, ftar_no_exist_count=?,ftar_no_syn_count=?, ftar_no_same_count=?  WHERE fid= ? ";
		Counter counter = param.getCounter();
		List<Object> values = Arrays.asList(now, now, execution.getString(STATE),counter.getTotal_count(),
				counter.getNot_exist_count(), counter.getNot_update_count(), counter.getNot_same_count(),executionId);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
				Types.INTEGER,Types.INTEGER, Types.BIGINT);
		// A failed update is retried once with the same values. If the retry also fails, its
		// exception reaches the caller and compensation is skipped.
		try {
			executeUpdate(sql, values, types);
		} catch (Exception e) {
			executeUpdate(sql, values, types);
		}

		executeDataSyn(param, execution);
	}

	/**
	 * Runs only when param.isFlag() is true. It uses the compensation schema from the parameters
	 * if there is one; otherwise it falls back to the data_copy_id held by the comparison
	 * definition's cached schema.
	 */
	private static void executeDataSyn(DataCompParam param, DynamicObject execution) {
		boolean flag = param.isFlag();
		// 补偿参数
		// 触发数据同步
		if (flag) {
			DynamicObject compensateSchema = param.getCompensateSchema();
			String executionId = execution.getString(ID);
			if (compensateSchema != null) {
				Object schemaId = compensateSchema.getPkValue();
				CompensateUtil.dataCompensate(executionId, schemaId, null, param.getCounter());
			} else {
				DynamicObject data_comp = execution.getDynamicObject(DATA_COMP);
				DynamicObject comp = DataCompSchema.get(data_comp.getLong("id"));
				Object data_copy_id = comp.get("data_copy_id");
				CompensateUtil.dataCompensate(executionId, data_copy_id, null, param.getCounter());
			}
		}
	}

	/**
	 * Each update opens its own connection on the ISCB route and closes it in finally, so a
	 * failure does not leak the connection.
	 */
	private static void executeUpdate(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Sets the entity's counts and state. With an error, the state is "X" or "F". Otherwise, a
	 * total of 0 gives "S". If the total equals not-exist plus not-updated, the state is "N": for
	 * example 10 = 4 + 6. If both are 0, the state is "S": for example 10, 0, 0. Any other mix,
	 * such as 10, 3, 2, gives "P".
	 */
	private static void refreshCounter(DataCompParam param, DynamicObject execution, Throwable error) {
		Counter counter = param.getCounter();
		
		int totalCount = counter.getTotal_count();
		execution.set(SOURCE_COUNT, totalCount);
		
		int notExistCount = counter.getNot_exist_count();
		execution.set(TAR_NO_EXIST_COUNT, notExistCount);
		
		int notUpdateCount = counter.getNot_update_count();
		execution.set(TAR_NO_SYN_COUNT, notUpdateCount);
		
		if (error != null) {
			execution.set(STATE, error instanceof TaskCancelException ? "X" : "F");
		} else {
			boolean balanced = D.l(totalCount) == D.l(notExistCount) + D.l(notUpdateCount);
			// The zero total is tested first; with counts of 0, 0, 0 the balanced check would also
			// pass and give "N", but "S" wins.
			if (D.l(totalCount) == 0) {
				execution.set(STATE, 'S');
			} else {
				if (balanced) {
					execution.set(STATE, 'N');
				} else {
					if( D.l(notExistCount) == 0 && D.l(notUpdateCount) == 0 ) {
						execution.set(STATE, 'S');
					} else {
						execution.set(STATE, 'P');
					}
				}
			}
		}

	}

	/**
	 * Errors already marked as HandledException are not logged again. A call with no source row
	 * and no error has nothing to record, so both return null. Any failure while building or
	 * saving the log is only logged as a warning and also returns null. compensate_state "N" is
	 * set only when there is no error.
	 */
	public static DynamicObject saveErrorLog(DataCompParam param, Throwable error, Map<String, Object> src, Map<String, Object> tar, Map<String, Object> expTar, ResultType type) {
		if (error instanceof HandledException) {
			return null;
		}
		if (src == null && error == null) {
			return null;
		}
		try {
			String s;
			if (error != null) {
				s = String.format(ResManager.loadKDString("失败! %s", "DataCompTask_10", "isc-iscb-platform-core", new Object[0]), StringUtil.toString(error));
			} else {
				s = type.getDescription();
			}

			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");
			log.set("data_comp_exe", param.getExecutionId());
			log.set("createtime", new Timestamp(System.currentTimeMillis()));
			Object value = null;
			if (src != null) {
				// The source key is read from the row map using the source primary key name in the
				// data copy parameters; a null src leaves src_pk null.
				value = src.get(param.getDataCopyParam().getSourcePrimaryKey());
			}
			log.set("src_pk", value);
			if (error == null) {
				log.set("compensate_state", "N");
			}
			// The message column gets the text trimmed to 100 by StringUtil.trim. message_tag
			// keeps the full text only when it is longer than MAX_LENGTH (290); otherwise it is
			// null.
			log.set("message", StringUtil.trim(s, 100));
			log.set("message_tag", s != null && s.length() > MAX_LENGTH ? s : null);
			writeDataToLog(src,log,"source_data","source_data_tag");
			writeDataToLog(tar,log,"real_data","real_data_tag");
			writeDataToLog(expTar,log,"target_data","target_data_tag");
			SaveServiceHelper.save(new DynamicObject[] { log });
			return log;
		} catch (Throwable e) {
			logger.warn(e);
		}
		return null;
	}
	
	/**
	 * A null map writes empty strings to both columns. Otherwise the column gets the JSON trimmed
	 * to 100, and the tag column gets Json2 output only when the JSON is longer than 100; if not,
	 * the tag is left unset.
	 */
	private static void writeDataToLog(Map<String, Object> data, DynamicObject log, String field, String field_tag) {
		if (data == null) {
			log.set(field, "");
			log.set(field_tag, "");
		} else {
			String json = Json.toString(data);
			log.set(field, StringUtil.trim(json, 100));
			if (json.length() > 100) {
				log.set(field_tag, Json2.toString(data));
			}
		}
	}
	
	/**
	 * Static initialization finishes before any static method of the class runs, so declaring the
	 * logger last still makes it available to every method above.
	 */
	private static Log logger = LogFactory.getLog(DataCompTask.class);
}
