/*
 * Splits one large data-copy run into batches of source records, creates a copy execution for each
 * batch, and tracks the progress in a task-stage record. A stage is created in state C with
 * counters at -1, then run by batch ID on a worker thread. The run stores the ID in a
 * thread-local, reads the source primary keys in order and, for each full or final batch, builds a
 * filter that limits the trigger's own filter to that batch's keys. After the run it moves the
 * batch's executions out of state B and saves the stage's final state and counters. A delayed job
 * later fails any stage that has been left in state C without updates.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 数据复制分批任务
 * 针对大数据量业务单据 / 基础资料 复制，先分批，然后每批单据 生成数据复制执行单并提交任务
 */
public class DataCopyTaskStage {

	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_LINK = "filter_link";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String MODIFYTIME = "modifytime";
	private static final String TOTAL_FAILED = "total_failed";
	private static final String TOTAL_SUCCESS = "total_success";
	private static final String TOTAL_BATCH = "total_batch";
	private static final String TOTAL_COUNT = "total_count";
	private static final String STATE = "state";
	private static final String ENTITY_ISC_DATA_COPY_TASKSTAGE = "isc_data_copy_taskstage";
	/**
	 * The two public keys below mark the data passed to DataCopyTask.create as a batch and carry
	 * its filter list.
	 */
	private static Log logger = LogFactory.getLog(DataCopyTaskStage.class);
	public static final String TASK_STAGE = "$is_filter";
	public static final String ARRAY = "$filter_items";
	/**
	 * Holds the stage ID only while doTaskStage runs on this thread, so refreshSingleTaskStage can
	 * load the stage from inside the batching loops; innerDoTask clears it in its finally block.
	 */
	private static ThreadLocal<Object> currentBatchID = new ThreadLocal<>();

	/**
	 * Builds and saves a new stage in state C with every counter at -1, which marks it as not yet
	 * counted. The ID is generated here, and the save runs inside a NEW_DCB trace that is keyed by
	 * the stage number and ID.
	 */
	public static DynamicObject create(DynamicObject trigger) {
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COPY_TASKSTAGE);
		long bachId = IDService.get().genLongId();
		String number = DataCopyTask.generateExecutionNumber(trigger);
		exe.set("id", bachId);
		exe.set("number", number);
		exe.set("name", generateTaskStageName(trigger));
		exe.set("data_trigger", trigger);
		exe.set("data_copy", trigger.get("data_copy"));
		exe.set("status", "C");
		exe.set(STATE, "C");
		exe.set(MODIFYTIME, new Timestamp(System.currentTimeMillis()));
		exe.set("host", Instance.getInstanceId());
		exe.set("begin_time", new Timestamp(System.currentTimeMillis()));
		exe.set("enable", "1");
		exe.set(TOTAL_COUNT, -1);
		exe.set(TOTAL_BATCH, -1);
		exe.set(TOTAL_SUCCESS, -1);
		exe.set(TOTAL_FAILED, -1);
		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));
		TraceStack.run(TraceType.NEW_DCB, number, bachId, new TraceTask() {
			@Override
			public void run() {
				SaveServiceHelper.save(new DynamicObject[] { exe });
			}
		});
		return exe;
	}

	public static String generateTaskStageName(DynamicObject trigger) {
		String name = D.s(trigger.get("name"));
		// 名称超过50个字符时截断
		if (name.length() > 50) {
			// Keeps 48 characters and adds two dots, so the name is exactly 50 characters long,
			// e.g. a 60-character name becomes 48 characters plus "..".
			name = name.substring(0, 48) + "..";
		}
		return name;
	}

	public static Object getBatchId() {
		return currentBatchID.get();
	}

	@SuppressWarnings("resource")
	public static void doTaskStage(final Object batchId) {
		currentBatchID.set(batchId);
		final DynamicObject taskStage = BusinessDataServiceHelper.loadSingle(batchId, ENTITY_ISC_DATA_COPY_TASKSTAGE);
		TraceStack.run(TraceType.EXE_DCB, taskStage, new TraceTask() {
			@Override
			public void run() {
				SignalManager.registerTask(D.s(batchId));
				try {
					innerDoTask(batchId, taskStage);
				} finally {
					SignalManager.unregisterTask(D.s(batchId));
				}
			}
		});
	}

	/**
	 * param and taskSize start as null and 0 so that the catch block can still record a failure
	 * when DataCopyParam itself throws; refreshTaskStage then keeps the counters at -1.
	 */
	private static void innerDoTask(Object batchId, DynamicObject taskStage) {
		DataCopyParam param = null;
		DataCopyInput input = null;
		int taskSize = 0;
		try {
			param = new DataCopyParam(taskStage);
			taskSize = param.getTaskSize();

			// 查询DataCopyInput，并创建DataCopyTask
			input = new DataCopyInput(param, null);
			input.initEntityQueryIdReader();

			int totalCount = param.getCounter().getTotalCount();
			// Range batches (a min and max key) are used only when both the batch size and the
			// total exceed 1000; otherwise each batch lists its keys in an IN filter. For example,
			// 5000 rows with a batch size of 2000 give ranges, and 5000 rows with a batch size of
			// 500 give lists.
			if (taskSize > 1000 && totalCount > 1000) {
				createMapData(input, param, taskSize, totalCount);
			} else {
				createListData(input, param, taskSize, totalCount);
			}

			// The executions are released from B to C before the stage is marked finished. The
			// completion notify task is submitted only on this success path.
			refresherStateB2C(batchId);
			refreshTaskStage(param, taskSize, batchId);

			TaskManager.submit(new DataCopyTaskStageNotify(batchId));
		} catch (Exception e) {
			// On any exception, including a cancel, the executions still in B are marked X and the
			// stage records the exception.
			refresherStateB2X(batchId);
			refreshTaskStage(param, taskSize, batchId, e);
		} finally {
			currentBatchID.remove();
			if (null != input) {
				input.dispose();
			}
		}
	}

	/**
	 * 把该分批下状态为B的执行单更新为C
	 */
	private static void refresherStateB2C(Object batchId) {
		Connection cn = null;
		try {
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fstate='C' WHERE fstate = 'B' AND ftaskstage = ?";
			List<Object> values = Arrays.asList(new Timestamp(System.currentTimeMillis()), batchId);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT);
			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, sql, values, types);
		} catch (Exception e) {
			logger.warn("更新执行对象状态失败：", e);
		}finally {
            DbUtil.close(cn, true);
        }
	}

	/**
	 * 把该分批下状态为B的执行单更新为X
	 */
	private static void refresherStateB2X(Object batchId) {
		Connection cn = null;
		try {
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, fstate='X' WHERE fstate = 'B' AND ftaskstage = ?";
			List<Object> values = Arrays.asList(new Timestamp(System.currentTimeMillis()), batchId);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT);
			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, sql, values, types);
		} catch (Exception e) {
			logger.warn("更新执行对象状态失败：", e);
		}finally {
            DbUtil.close(cn, true);
        }
	}

	private static void refreshTaskStage(DataCopyParam param, int taskSize, Object batchId) {
		refreshTaskStage(param, taskSize, batchId, null);
	}

	/**
	 * A stage succeeds only when there is no exception and the failed count is below 1. A
	 * TaskCancelException gives state X, and any other error gives F with the exception text cut
	 * to 2000 characters. The failed total is batches minus successes, e.g. 2500 rows in batches
	 * of 1000 give 3 batches, and 2 successes leave 1 failed.
	 */
	private static void refreshTaskStage(DataCopyParam param, int taskSize, Object batchId, Exception e) {
		DynamicObject taskstage = BusinessDataServiceHelper.loadSingle(batchId, ENTITY_ISC_DATA_COPY_TASKSTAGE);

		int totalCount = -1, failedCount = -1, successCount = -1, totalBatch = -1;
		if (param != null) {
			Counter counter = param.getCounter();
			totalCount = counter.getTotalCount();
			failedCount = counter.getFailedCount();
			successCount = counter.getSuccessCount();
			totalBatch = getTotalBatch(taskSize, totalCount);
		}

		if (null == e && failedCount < 1) {
			taskstage.set("log", ResManager.loadKDString("分批成功", "DataCopyTaskStage_0", "isc-iscb-platform-core", new Object[0]));
			taskstage.set(STATE, "S");
		} else {
			if (e instanceof TaskCancelException) {
				taskstage.set(STATE, "X");
				taskstage.set("log", ResManager.loadKDString("分批失败：任务已撤销", "DataCopyTaskStage_1", "isc-iscb-platform-core", new Object[0]));
			} else {
				taskstage.set(STATE, "F");
				taskstage.set("log", ResManager.loadKDString("分批失败：任务已失败", "DataCopyTaskStage_2", "isc-iscb-platform-core", new Object[0]));
			}
			taskstage.set("log_tag", StringUtil.trim(e, 2000));
		}

		taskstage.set(TOTAL_COUNT, totalCount);
		taskstage.set(TOTAL_BATCH, totalBatch);
		taskstage.set(TOTAL_SUCCESS, successCount);
		taskstage.set(TOTAL_FAILED, totalBatch == -1 ? totalBatch : totalBatch - successCount);
		taskstage.set(MODIFYTIME, new Timestamp(System.currentTimeMillis()));
		taskstage.set("end_time", new Timestamp(System.currentTimeMillis()));

		SaveServiceHelper.save(new DynamicObject[] { taskstage });
	}

	private static int getTotalBatch(int taskSize, int totalCount) {
		// Divides as double so that a partial last batch counts, e.g. 2500/1000 = 2.5, rounded up
		// to 3.
		double res = (double) totalCount / taskSize;
		return (int) Math.ceil(res);
	}

	@SuppressWarnings("unchecked")
	private static void createMapData(DataCopyInput input, DataCopyParam param, int taskSize, int totalCount) {
		String pk = param.getSourcePrimaryKey();
		Map<String, Object> src, map = new LinkedHashMap<>(2);
		for (int i = 0, j = 0;; i++, j++) {
			src = input.read();
			if (null == src) {
				break;
			}
			// Checked once per record, so a cancel stops the loop with an exception at the next
			// row.
			SignalManager.checkCancelSignal();
			Object id = src.get(pk);
			if (i == 0 && j == totalCount - 1) {// 一批和总批数相同的不需要设置最大值 最小值
				doCreateStage(param, Collections.singletonList(id), pk);
				continue;
			}
			if (i == 0) {
				map.put("minId", id);
			} else if (i == taskSize - 1 || j == totalCount - 1) {
				map.put("maxId", id);
				doCreateStage(param, map, pk);
				map.clear();
				// Setting -1 here makes the loop's i++ bring it back to 0, so the next key opens a
				// new range.
				i = -1;// 下次循环之后进行i++ 0 + 1不影响 赋值成-1
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void createListData(DataCopyInput input, DataCopyParam param, int taskSize, int totalCount) {
		String pk = param.getSourcePrimaryKey();
		Map<String, Object> src;
		List<Object> stageIds = new ArrayList<>(taskSize);
		for (int i = 0;; i++) {
			src = input.read();
			if (null == src) {
				break;
			}
			SignalManager.checkCancelSignal();
			Object id = src.get(pk);
			stageIds.add(D.s(id));
			if (taskSize == stageIds.size() || i == totalCount - 1) {
				doCreateStage(param, stageIds, pk);
				stageIds.clear();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void doCreateStage(DataCopyParam param, Object stageIds, String pk) {
		DynamicObject trigger = param.getTrigger();
		List<Map<String, Object>> filter = null;
		if (stageIds instanceof List<?>) {
			filter = getFilterFromList(param, (List<Object>) stageIds, pk);
		} else if (stageIds instanceof Map<?, ?>) {
			filter = getFilterFromMap(param, (Map<String, Object>) stageIds, pk);
		}
		Map<String, Object> data = getTaskStageData(filter);
		DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.MANUAL);
		refreshSingleTaskStage(param, Boolean.TRUE);
	}

	/**
	 * Reloads the stage by the thread-local ID and saves the counters after every batch. This also
	 * moves modifytime forward, so a stage that keeps producing batches is not picked up by
	 * refresherState2F.
	 */
	private static void refreshSingleTaskStage(DataCopyParam param, Boolean b) {
		DynamicObject taskstage = BusinessDataServiceHelper.loadSingle(getBatchId(), ENTITY_ISC_DATA_COPY_TASKSTAGE);
		Counter counter = param.getCounter();
		if (b) {
			counter.incSuccessCount(1);
			taskstage.set(TOTAL_SUCCESS, counter.getSuccessCount());
		} else {
			counter.incFailedCount(1);
			taskstage.set(TOTAL_FAILED, counter.getFailedCount());
		}

		int totalCount = counter.getTotalCount();
		taskstage.set(TOTAL_COUNT, totalCount);
		taskstage.set(TOTAL_BATCH, getTotalBatch(param.getTaskSize(), totalCount));
		taskstage.set(MODIFYTIME, new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { taskstage });

	}

	private static Map<String, Object> getTaskStageData(Object filter) {
		Map<String, Object> data = new HashMap<>(2);
		data.put(TASK_STAGE, Boolean.TRUE);
		data.put(ARRAY, filter);
		return data;
	}

	private static List<Map<String, Object>> getFilterFromList(DataCopyParam param, List<Object> stageIds, String pk) {
		// Combines the trigger's own filter with the batch filter. If either one is empty, the
		// other is returned unchanged.
		List<Map<String, Object>> filter1 = param.prepareFilter();
		List<Map<String, Object>> filter2 = getFilterOfIn(stageIds, pk);
		if (filter1.isEmpty()) {
			return filter2;
		} else if (filter2.isEmpty()) {
			return filter1;
		} else {
			return mergeFilter(filter1, filter2);
		}
	}

	/**
	 * One condition of the form pk in ['k1','k2'] with empty brackets and link.
	 */
	private static List<Map<String, Object>> getFilterOfIn(List<Object> stageIds, String pk) {
		List<Map<String, Object>> filterList = new ArrayList<>(1);
		Map<String, Object> filter = new HashMap<>(6);
		filterList.add(filter);
		filter.put(FILTER_LEFT_BRACKET, "");
		filter.put(FILTER_COLUMN, pk);
		filter.put(FILTER_COMPARE, "in");
		filter.put(FILTER_VALUE, getFilterValue(stageIds));
		filter.put(FILTER_RIGHT_BRACKET, "");
		filter.put(FILTER_LINK, "");
		return filterList;
	}

	/**
	 * 合并过滤条件
	 * @param filter1 原有过滤条件
	 * @param filter2 分批过滤条件
	 * @return 合并后的过滤条件
	 */
	private static List<Map<String, Object>> mergeFilter(List<Map<String, Object>> filter1,
			List<Map<String, Object>> filter2) {
		addLeftBracket(filter1);
		addRightBracket(filter1);
		setFilterLink(filter1);
		addLeftBracket(filter2);
		addRightBracket(filter2);
		filter1.addAll(filter2);
		return filter1;
	}

	private static void addLeftBracket(List<Map<String, Object>> filter) {
		// Adds the bracket before any existing one, e.g. "(" becomes "((", and a null value
		// becomes "(".
		Map<String, Object> item = filter.get(0);
		String s = D.s(item.get(FILTER_LEFT_BRACKET));
		if (s == null) {
			s = "(";
		} else {
			s = "(" + s;
		}
		item.put(FILTER_LEFT_BRACKET, s);
	}

	private static void addRightBracket(List<Map<String, Object>> filter) {
		// Adds the bracket after any existing one on the last item, e.g. ")" becomes "))".
		Map<String, Object> item = filter.get(filter.size() - 1);
		String s = D.s(item.get(FILTER_RIGHT_BRACKET));
		if (s == null) {
			s = ")";
		} else {
			s += ")";
		}
		item.put(FILTER_RIGHT_BRACKET, s);
	}

	private static void setFilterLink(List<Map<String, Object>> filter) {
		// Overwrites whatever link the last original condition had, so it joins the batch group
		// with AND.
		Map<String, Object> item = filter.get(filter.size() - 1);
		item.put(FILTER_LINK, "AND");
	}

	private static List<Map<String, Object>> getFilterFromMap(DataCopyParam param, Map<String, Object> stageIds,
			String pk) {
		List<Map<String, Object>> filter1 = param.prepareFilter();
		List<Map<String, Object>> filter2 = getFilterOfCompare(stageIds, pk);
		if (filter1.isEmpty()) {
			return filter2;
		} else if (filter2.isEmpty()) {
			return filter1;
		} else {
			return mergeFilter(filter1, filter2);
		}
	}

	/**
	 * Each map entry gives pk >= minId or pk <= maxId, in the map's insertion order. When both are
	 * present, the first gets AND, e.g. pk >= 100 AND pk <= 900.
	 */
	private static List<Map<String, Object>> getFilterOfCompare(Map<String, Object> stageIds, String pk) {
		List<Map<String, Object>> filterList = new ArrayList<>(stageIds.size());
		for (Map.Entry<String, Object> entry : stageIds.entrySet()) {
			Map<String, Object> filterMap = new LinkedHashMap<>(6);
			filterList.add(filterMap);
			filterMap.put(FILTER_COLUMN, pk);
			String key = entry.getKey();
			if (key.contains("minId")) {
				filterMap.put(FILTER_COMPARE, ">=");
			} else if (key.contains("maxId")) {
				filterMap.put(FILTER_COMPARE, "<=");
			}
			filterMap.put(FILTER_VALUE, entry.getValue());
		}
		if (filterList.size() > 1) {
			Map<String, Object> item = filterList.get(0);
			item.put(FILTER_LINK, "AND");
		}
		return filterList;
	}

	/**
	 * Quotes and joins the keys, e.g. [7, 8] becomes ['7','8']; an empty list becomes [].
	 */
	private static String getFilterValue(List<Object> stageIds) {
		StringBuilder filterValue = new StringBuilder();
		filterValue.append('[');
		for (int i = 0; i < stageIds.size(); i++) {
			filterValue.append('\'').append(stageIds.get(i)).append('\'');
			if (i != stageIds.size() - 1) {
				filterValue.append(',');
			}
		}
		filterValue.append(']');
		return filterValue.toString();
	}

	/**
	 * Task wrapper that runs a stage by its batch ID. The task ID is the batch ID as text.
	 */
	public static final class taskStageThread implements Task {

		private Object id;

		public taskStageThread(Object bachId) {
			id = bachId;
		}

		@Override
		public String getId() {
			return String.valueOf(id);
		}

		@Override
		public void run() {
			// After the run, a delayed cleanup is scheduled whether the stage succeeded or failed.
			doTaskStage(id);
			// 延时把超时未完成的分批状态从 C 更新为 F
			refresherStateTask();
		}

	}

	/**
	 * 延时提交把状态从C更新为F的任务
	 */
	private static void refresherStateTask() {
		// The cleanup is submitted with a delay of 900 to ScheduleManager and has no task ID.
		ScheduleManager.submit(new LightTask() {

			@Override
			public String getId() {
				return null;
			}

			@Override
			public void run() {
				DataCopyTaskStage.refresherState2F();
			}

		}, 900);
	}

	/**
	 * 把状态从C更新为F
	 */
	private static void refresherState2F() {
		logger.info("refresherState2F");
		long currentTimeMillis = System.currentTimeMillis();
		Timestamp now = new Timestamp(currentTimeMillis);
		// 900000 ms is 15 minutes. The update covers every stage in state C whose last
		// modification is that old, not only the stage that scheduled it.
		Timestamp refresherTime = new Timestamp(currentTimeMillis - 900000L);// 15分钟前
		Connection cn = null;
		try {
			String sql = "UPDATE T_ISC_DATA_COPY_TASKSTAGE SET FMODIFYTIME=?, FEND_TIME=?, FSTATE='F', FLOG='分批失败：未知原因'"
					+ "WHERE FMODIFYTIME<= ? AND FSTATE='C'";
			List<Object> values = Arrays.asList(now, now, refresherTime);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP);
			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, sql, values, types);
		} catch (Exception e) {
			logger.warn("保存失败状态失败：", e);
		}finally {
            DbUtil.close(cn, true);
        }
	}

}
