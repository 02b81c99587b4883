/*
 * Buffers incoming target rows in a per-thread list and writes them to the target table in
 * batches, either when the list reaches the batch size or on commit. Each flush first marks every
 * buffered row as FAILED. It then either hands the whole batch to the connection factory's upsert,
 * or splits rows into existing and new by the judge fields and runs batched UPDATE and INSERT
 * statements according to the configured target action. Every row's "$action" entry is overwritten
 * with its outcome. The buffer is a static ThreadLocal, so all instances on one thread share it,
 * and close requires commit or rollback to have emptied it first.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class DataBatchWriter extends AbstractWriter {

	/**
	 * Key put into each row map to record that row's outcome as a SaveDataType value.
	 */
	private static final String ACTION = "$action";

	/**
	 * Static, so every DataBatchWriter used on the same thread appends to and flushes the same
	 * list.
	 */
	private static final ThreadLocal<List<Map<String, Object>>> batch = new ThreadLocal<>();

	/**
	 * 批处理条数
	 */
	private int batchSize;

	public DataBatchWriter(DataCopyConsumer param) {
		super(param);
		int batchSize = param.getBatchSize();
		// A non-positive configured size falls back to 500, and anything larger is capped at 3000:
		// 0 gives 500, 5000 gives 3000, 200 stays 200. The counter is given this effective value
		// rather than the configured one.
		this.batchSize = Math.min( 3000,  batchSize <= 0 ? 500 : batchSize);
		param.getCounter().setBatchSize(this.batchSize);
	}

	@Override
	public void write(Map<String, Object> data) {
		List<Map<String, Object>> batch = getBatch();
		batch.add(data);
		// With a batch size of 500, the 500th write triggers the flush, which empties the list
		// again.
		if (batch.size() >= batchSize) {
			flush();
		}
	}

	/**
	 * Creates the list lazily on first use by each thread and keeps it for later calls.
	 */
	private List<Map<String, Object>> getBatch() {
		List<Map<String, Object>> list = batch.get();
		if (list == null) {
			list = new ArrayList<>();
			batch.set(list);
		}
		return list;
	}

	private void flush() {
		List<Map<String, Object>> batch = getBatch();
		// An empty buffer makes flush a no-op, so commit with nothing pending only commits the
		// transaction.
		if (batch.size() == 0) {
			return;
		}

		try {
			// Rows are marked FAILED before any database work, so any row whose outcome is not set
			// later keeps FAILED if a step throws.
			presetFailed();
			prepare();

			if (isBatchUpsert()) {
				doBatchUpsert();
			} else {
				List<Map<String, Object>> for_insert = new ArrayList<>();
				List<Map<String, Object>> for_update = new ArrayList<>();
				classifyTargets(for_insert, for_update);
				doBatchAction(for_insert, for_update);
			}

		} catch (Throwable e) {
			// Every row gets the same error text and the exception is rethrown. The finally block
			// empties the buffer whether the flush succeeded or failed.
			setFailed(batch, e);
			throw e;
		} finally {
			batch.clear();
		}
	}

	/**
	 * 批量 upsert 逻辑
	 */
	private void doBatchUpsert() {
		// Upsert needs a primary key on the target table; without one it throws before touching
		// the database.
		Table table = param.getTargetTable();
		List<Column> primaryKeys = table.getPrimaryKeys();
		if (primaryKeys.isEmpty()) {
			String msg = String.format(ResManager.loadKDString("目标数据表[%1$s]不存在主键，不允许执行批量upsert操作，请调整表结构创建好主键后再重新尝试。",
					"DataBatchWriter_11", "isc-iscb-platform-core", new Object[0]), table.getName());
			throw new IllegalArgumentException(msg);
		}

		List<String> judgeFields = param.getJudgeFields();

		List<Map<String, Object>> batch = getBatch();
		// Columns come from the first row's keys only, so every row is bound with that column
		// list. Keys with no matching table field are dropped. flush guarantees the batch is
		// non-empty here.
		List<Column> fields = findParams(table, batch.get(0));

		ConnectionWrapper cn = param.getTargetConnection();
		cn.getFactory().doBatchUpsert(cn, table, fields, judgeFields, batch);

		for (Map<String, Object> data : batch) {
			// Every row is marked SAVE after the upsert; no distinction between inserted and
			// updated rows is made here.
			data.put(ACTION, SaveDataType.SAVE);
		}
	}

	/**
	 * Keeps the row's keys in the map's iteration order and skips any key the table does not have.
	 */
	public static List<Column> findParams(Table table, Map<String, Object> row) {
		List<Column> fields = new ArrayList<>(row.size());
		for (String name : row.keySet()) {
			if (table.hasField(name)) {
				fields.add(table.getField(name));
			}
		}
		return fields;
	}

	private boolean isBatchUpsert() {
		List<String> actions = param.getTargetActions();
		// Upsert is chosen only when exactly one action is configured and it is _UPSERT. A list
		// such as [_UPSERT, _INSERT] goes to doBatchAction, which uses its first entry.
		if (actions != null && actions.size() == 1) {
			String actionName = actions.get(0);
			return TableAction._UPSERT.name().equals(actionName);
		}
		return false;
	}

	private void doBatchAction(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		List<String> actions = param.getTargetActions();
		// An empty action list defaults to _SAVE. valueOf throws for a name that is not a
		// TableAction constant.
		String action = actions.isEmpty() ? TableAction._SAVE.name() : actions.get(0);

		TableAction tableAction = TableAction.valueOf(action);
		switch (tableAction) {
		case _SAVE: // 新增不存在的数据，更新已有数据
			batchInsert(for_insert);
			batchUpdate(for_update);
			break;
		case _INSERT: // 仅仅执行批量新增
			batchInsert(for_insert);
			// In insert-only mode, rows already present in the table are not written and are
			// marked NOP.
			batchIgnore(for_update);
			break;
		case _UPDATE: // 仅仅执行批量更新
			batchUpdate(for_update);
			// In update-only mode, rows not found in the table are skipped and marked NOP.
			batchIgnore(for_insert);
			break;
		case _DELETE: // 未实现
			throw new IscBizException("TODO：" + tableAction);
		default:
			String msg = ResManager.loadKDString("不支持的类型：%s", "DataBatchWriter_8", "isc-iscb-platform-core",
					new Object[0]);
			throw new IscBizException(String.format(msg, tableAction));
		}
	}

	private void batchIgnore(List<Map<String, Object>> ignoreDataList) {
		if (!ignoreDataList.isEmpty()) {
			for (Map<String, Object> data : ignoreDataList) {
				data.put(ACTION, SaveDataType.NOP);
			}
		}
	}

	/**
	 * Only a fixed localized message is stored; the throwable's text is not. $action is left as it
	 * stands. For example, under _SAVE, rows inserted before a failing update keep INSERT, while
	 * the update rows stay FAILED.
	 */
	static void setFailed(List<Map<String, Object>> batch, Throwable e) {
		String error = ResManager.loadKDString("批处理失败", "DataBatchWriter_1", "isc-iscb-platform-core", new Object[0]);
		for (Map<String, Object> item : batch) {
			item.put("$error_message", error);
		}
	}

	private void presetFailed() {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> data : batch) {
			data.put(ACTION, SaveDataType.FAILED);
		}
	}

	private void batchUpdate(List<Map<String, Object>> for_update) {
		if (for_update.size() == 0)
			return;

		Set<String> columns = new HashSet<>();
		Table table = param.getTargetTable();
		// SET columns are the configured target fields that exist in the table. Judge fields are
		// removed because they go in the WHERE clause, and primary keys are removed so they are
		// never changed.
		for (String name : param.getTargetFields("")) {
			if (table.hasField(name)) {
				columns.add(name);
			}
		}
		columns.removeAll(param.getJudgeFields());
		// 不更新主键列
		removePrimaryKeys(columns);

		// When nothing is left to set, no statement is issued and every matched row is recorded as
		// NOP.
		if (columns.size() == 0) {
			for (Map<String, Object> data : for_update) {
				data.put(ACTION, SaveDataType.NOP);
			}
			// 无需更新
			return;
		}

		String[] fields = columns.toArray(new String[columns.size()]);
		ConnectionWrapper cn = param.getTargetConnection();
		Table tar_table = param.getTargetTable();
		List<Column> judgeFields = getJudgeFields(tar_table);
		// With a single judge field this resolves a column. The list of judge columns is the
		// fallback that prepareUpdateSQL and prepareParamFields use when it is null.
		Column judgeField = tar_table.findField(param.getJudgeField());

		batchUpdate(cn, tar_table, for_update, fields, judgeFields, judgeField);

		for (Map<String, Object> data : for_update) {
			data.put(ACTION, SaveDataType.UPDATE);
		}
	}

	/**
	 * Builds one parameterized UPDATE and runs it once per row as a batch. SQL placeholders,
	 * parameter columns and types are all produced in the same order: the SET fields first, then
	 * the key column or columns.
	 */
	public static void batchUpdate(ConnectionWrapper cn, Table tar_table,
			Collection<? extends Map<String, Object>> for_update, String[] fields, List<Column> judgeFields,
			Column judgeField) {
		if (for_update.isEmpty())
			return;

		String sql = prepareUpdateSQL(tar_table, judgeFields, judgeField, fields);
		List<Column> params = prepareParamFields(tar_table, judgeFields, judgeField, fields);
		List<List<Object>> batch = prepareBatchForUpdate(for_update, params);
		List<Integer> types = prepareParamTypes(params);

		cn.executeBatch(sql, batch, types);
	}

	private static List<Integer> prepareParamTypes(List<Column> params) {
		List<Integer> types = new ArrayList<>(params.size());
		for (Column f : params) {
			types.add(f.getSqlType());
		}
		return types;
	}

	/**
	 * Turns each row map into a value list ordered like params; TableUtil.getValue extracts the
	 * value for each column.
	 */
	private static List<List<Object>> prepareBatchForUpdate(Collection<? extends Map<String, Object>> for_update,
			List<Column> params) {
		List<List<Object>> batch = new ArrayList<>(for_update.size());
		for (Map<String, Object> data : for_update) {
			List<Object> row = new ArrayList<>(params.size());
			for (Column f : params) {
				Object value = TableUtil.getValue(data, f);
				row.add(value);
			}
			batch.add(row);
		}
		return batch;
	}

	private static List<Column> prepareParamFields(Table tar_table, List<Column> judgeFields, Column judgeField,
			String[] fields) {
		List<Column> params = new ArrayList<>(fields.length + judgeFields.size());
		for (int i = 0; i < fields.length; i++) {
			Column f = tar_table.getField(fields[i]);
			params.add(f);
		}

		// A single judge column takes precedence, mirroring the WHERE clause built in
		// prepareUpdateSQL.
		if (judgeField != null) {
			params.add(judgeField);
		} else {
			for (int i = 0; i < judgeFields.size(); i++) {
				Column c = judgeFields.get(i);
				params.add(c);
			}
		}
		return params;
	}

	/**
	 * For example, fields [name, qty] with judge column id yields UPDATE <table> SET name=?,qty=?
	 * WHERE id=?, using each column's binding. Multiple judge columns are joined with " and ".
	 */
	private static String prepareUpdateSQL(Table tar_table, List<Column> judgeFields, Column judgeField,
			String[] fields) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(tar_table.getQuotedName()).append(" SET ");
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i];
			Column c = tar_table.getField(name);
			if (i > 0)
				sql.append(',');
			sql.append(c.getBinding()).append("=?");
		}
		sql.append(" WHERE ");
		if (judgeField != null) {
			sql.append(judgeField.getBinding()).append("=?");
		} else {
			for (int i = 0; i < judgeFields.size(); i++) {
				if (i > 0)
					sql.append(" and ");
				sql.append(judgeFields.get(i).getBinding()).append("=?");
			}
		}
		return sql.toString();
	}

	/**
	 * Scans every table column and removes each primary-key name, so composite keys are excluded
	 * entirely.
	 */
	private void removePrimaryKeys(Set<String> columns) {
		Table table = param.getTargetTable();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			if (c.isPrimaryKey()) {
				columns.remove(c.getName());
			}
		}
	}

	/**
	 * Rows are marked INSERT only after executeBatch returns; if it throws they keep FAILED.
	 */
	private void batchInsert(List<Map<String, Object>> for_insert) {
		if (for_insert.size() == 0)
			return;

		Table tar_table = param.getTargetTable();
		ConnectionWrapper cn = param.getTargetConnection();

		batchInsert(cn, tar_table, for_insert);

		for (Map<String, Object> data : for_insert) {
			data.put(ACTION, SaveDataType.INSERT);
		}
	}

	public static void batchInsert(ConnectionWrapper cn, Table tar_table,
			List<? extends Map<String, Object>> for_insert) {
		if (for_insert.isEmpty()) {
			return;
		}

		Map<String, Object> firstRow = for_insert.get(0);

		// Strict mode and the column list are decided from the first row alone and then applied to
		// every row in the batch.
		if (TableUtil.useStrict(firstRow)) {
			List<String> fields = TableUtil.selectFields(tar_table, firstRow);
			insertWithFields(cn, tar_table, for_insert, fields);
		} else {
			insertWithAllFields(cn, tar_table, for_insert);
		}
	}

	/**
	 * Binds every table column in table order, so each statement parameter lines up with the
	 * column order used by prepareInsertSQL(tar_table).
	 */
	private static void insertWithAllFields(ConnectionWrapper cn, Table tar_table,
			List<? extends Map<String, Object>> for_insert) {
		String sql = TableUtil.prepareInsertSQL(tar_table);
		List<Column> params = new ArrayList<>(tar_table.getFieldCount());
		List<Integer> types = new ArrayList<>(tar_table.getFieldCount());
		for (int i = 0; i < tar_table.getFieldCount(); i++) {
			Column f = tar_table.getField(i);
			params.add(f);
			types.add(f.getSqlType());
		}

		List<List<Object>> batch = new ArrayList<>(for_insert.size());
		for (Map<String, Object> data : for_insert) {
			List<Object> row = new ArrayList<>(params.size());
			for (Column f : params) {
				Object value = TableUtil.getValue(data, f);
				row.add(value);
			}
			batch.add(row);
		}

		cn.executeBatch(sql, batch, types);
	}

	/**
	 * Same as insertWithAllFields, but only the selected field names are bound, in the order of
	 * the list passed to prepareInsertSQL.
	 */
	private static void insertWithFields(ConnectionWrapper cn, Table tar_table,
			List<? extends Map<String, Object>> for_insert, List<String> fields) {
		String sql = TableUtil.prepareInsertSQL(tar_table, fields);
		List<Column> params = new ArrayList<>(tar_table.getFieldCount());
		List<Integer> types = new ArrayList<>(tar_table.getFieldCount());
		for (String name : fields) {
			Column f = tar_table.getField(name);
			params.add(f);
			types.add(f.getSqlType());
		}

		List<List<Object>> batch = new ArrayList<>(for_insert.size());
		for (Map<String, Object> data : for_insert) {
			List<Object> row = new ArrayList<>(params.size());
			for (Column f : params) {
				Object value = TableUtil.getValue(data, f);
				row.add(value);
			}
			batch.add(row);
		}

		cn.executeBatch(sql, batch, types);
	}

	private void classifyTargets(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		// A single judge field is resolved here by one IN query. Otherwise the connection's
		// classify sorts rows by the list of judge columns.
		if (this.param.getJudgeField() != null) {
			handleOneKey(for_insert, for_update);
		} else {
			handleMultiKey(for_insert, for_update);
		}
	}

	private void handleMultiKey(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		Table table = param.getTargetTable();
		List<Column> fields = getJudgeFields(table);

		List<Map<String, Object>> batch = getBatch();

		ConnectionWrapper cn = param.getTargetConnection();
		cn.classify(table, batch, fields, for_insert, for_update);
	}

	/**
	 * Fails fast with a message naming the first judge field that the target table lacks.
	 */
	private List<Column> getJudgeFields(Table table) {
		ArrayList<Column> fields = new ArrayList<>();
		for (String name : param.getJudgeFields()) {
			Column field = table.getField(name);
			if (field != null) {
				fields.add(field);
			} else {
				throw new IscBizException(
						String.format(ResManager.loadKDString("候选键字段（%1$s）在数据表（%2$s）中不存在！", "DataBatchWriter_9",
								"isc-iscb-platform-core", new Object[0]), name, table));
			}
		}
		return fields;
	}

	/**
	 * Keys the batch by narrowed key value, queries which keys already exist, and moves those rows
	 * to for_update; whatever remains is inserted. With keys 1, 2, 3 and only 2 in the table,
	 * for_update gets row 2 and for_insert gets rows 1 and 3.
	 */
	private void handleOneKey(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		Table tar_table = param.getTargetTable();

		String key_field = param.getJudgeField();
		Column key_column = tar_table.getField(key_field);
		Map<Object, Map<String, Object>> id_mapping = constructKeyMapping(key_field, key_column);

		ObjectReader<DataRow> reader = queryExistsKeys(id_mapping, tar_table, key_column);
		try {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				// Matching relies on the value read back being equal to the narrowed key. Removing
				// the entry makes a repeated result row add nothing, and leaves only the unmatched
				// rows in the map.
				Map<String, Object> data = id_mapping.remove(row.getValue(0));
				if (data != null) {
					for_update.add(data);
				}
			}
			for_insert.addAll(id_mapping.values());
		} finally {
			// The reader is closed even when reading or classification throws.
			reader.close();
		}
	}

	private ObjectReader<DataRow> queryExistsKeys(Map<Object, Map<String, Object>> id_mapping, Table tar_table,
			Column key_column) {
		List<Integer> types = new ArrayList<>();
		// Parameter values follow the map's key order, and generateJudgeSQL emits one placeholder
		// per map entry, so the counts match.
		List<Object> values = new ArrayList<>(id_mapping.keySet());
		String sql = generateJudgeSQL(tar_table, key_column, id_mapping, types);

		ObjectReader<DataRow> reader = param.getTargetConnection().executeQuery(sql, values, types);
		return reader;
	}

	private Map<Object, Map<String, Object>> constructKeyMapping(String key_field, Column key_column) {
		List<Map<String, Object>> batch = getBatch();
		Map<Object, Map<String, Object>> id_mapping = new HashMap<>(batch.size());
		for (Map<String, Object> data : batch) {
			Object value = data.get(key_field);
			// Two rows in one batch with the same narrowed key cannot both be classified, so the
			// whole flush is aborted.
			Object dup = id_mapping.put(key_column.narrow(value), data);
			if (dup != null) {
				throw new IscBizException(
						String.format(
								ResManager.loadKDString("根据字段（%s）对目标数据进行唯一性检查，发现其中存在重复值，请修改方案中选择的候选键字段。",
										"DataBatchWriter_10", "isc-iscb-platform-core", new Object[0]),
								key_field));
			}
		}
		return id_mapping;
	}

	private String generateJudgeSQL(Table tar_table, Column key_column, Map<Object, Map<String, Object>> id_mapping,
			List<Integer> types) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(key_column.getBinding());
		sb.append(" from ");
		sb.append(tar_table.getQuotedName());
		sb.append(" where ");
		sb.append(key_column.getBinding());
		sb.append(" in ( ");
		// One placeholder and type per distinct key, so the IN list holds at most the batch size,
		// which is capped at 3000.
		for (int i = 0; i < id_mapping.size(); i++) {
			if (i > 0)
				sb.append(',');
			types.add(key_column.getSqlType()); // 设置参数类型
			sb.append(" ? ");
		}
		sb.append(')');

		String sql = sb.toString();
		return sql;
	}

	@Override
	protected void innerClose() {
		List<Map<String, Object>> batch = getBatch();
		// Rows still buffered at close mean neither commit nor rollback ran on this thread, so
		// closing is refused.
		if (batch.size() > 0) {
			throw new IscBizException(ResManager.loadKDString("关闭前必须调用 commit 或 rollback。", "DataBatchWriter_7", "isc-iscb-platform-core", new Object[0]));
		}
	}

	@Override
	public void commit() {
		// Pending rows are flushed first; if flush throws, commitTransaction is not reached.
		flush();
		commitTransaction();
	}

	@Override
	public boolean rollback(Throwable error) {
		// Each row still buffered is logged with the rollback error, and the buffer is cleared
		// before the parent rollback runs.
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> tar : batch) {
			this.param.saveTargetErrorLog(error, tar);
		}
		batch.clear();
		return super.rollback(error);
	}

}
