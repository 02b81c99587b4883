/*
 * Converts a source-system ID into a target-system value by reusing the data integration schema
 * that the rule configuration references. cast first tries recorded OID mappings, then reads the
 * source record's judge fields and translates them through the schema's mapping. It then queries
 * the target by those translated values. On a miss it either runs the data copy for that single
 * record, returns null, or throws, depending on configuration. The schema parameters, mapping and
 * metadata schemas are loaded lazily into fields, so prepareForMapping must run before any method
 * that reads param or mapping.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLog;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLookup;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.trace.TraceTask;

class AutoMappingRule extends AbstractValueConversionRule {

	private static final String FULL_NAME = "full_name";
	private static final String FILTER_LINK = "filter_link";
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FIELD_NUMBER = "number";
	/**
	 * Stays null until prepareForMapping runs, which happens only after the OID lookup in cast
	 * misses; mapping is built from this same param.
	 */
	private DataCopyParam param;
	private DataCopyMapping mapping;
	/**
	 * Loaded once in the constructor from isc_data_copy; every later lookup reads its ids and
	 * flags.
	 */
	private DynamicObject schema;
	private boolean record_oid_mappings;
	/**
	 * Metadata schemas for the OID lookup and error text, loaded together by prepareForLookup.
	 */
	private DynamicObject source;
	private DynamicObject target;
	private boolean run_data_copy_on_missed;
	/**
	 * Chosen by matching the schema's data source and target dblinks against the two wrappers
	 * given to the constructor.
	 */
	private ConnectionWrapper real_src;
	private ConnectionWrapper real_tar;
	private String value_attribute;

	@Override
	public ConnectionWrapper getSourceConnection() {
		return real_src;
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return real_tar;
	}

	/**
	 * Rejects a configuration whose source or target data schema ID differs from the referenced
	 * schema's, throwing IscBizException with the rule number; only then does it read the flags
	 * and pick the real connections.
	 */
	AutoMappingRule(DynamicObject cfg, final ConnectionWrapper src, final ConnectionWrapper tar) {
		super(cfg, src, tar);

		run_data_copy_on_missed = D.x(cfg.get("run_data_copy_on_missed"));
		long data_copy_schema_id = cfg.getLong("data_copy_schema_id");
		schema = BusinessDataServiceHelper.loadSingle(data_copy_schema_id, "isc_data_copy");
		// 判断源对象一致性
		if (schema.getLong("source_schema_id") != cfg.getLong("source_data_schema_id")) {
			String text = String.format(
					ResManager.loadKDString("值转换规则（%s）的源对象与其引用的集成方案的源对象不一致！",
							"AutoMappingRule_14", "isc-iscb-platform-core", new Object[0]),
					cfg.get("number"));
			throw new IscBizException(text);
		}
		// 判断目标对象一致性
		if (schema.getLong("target_schema_id") != cfg.getLong("target_data_schema_id")) {
			String text = String.format(
					ResManager.loadKDString("值转换规则（%s）的目标对象与其引用的集成方案的目标对象不一致！",
							"AutoMappingRule_15", "isc-iscb-platform-core", new Object[0]),
					cfg.get("number"));
			throw new IscBizException(text);
		}
		record_oid_mappings = D.x(schema.get("record_oid_mappings"));
		value_attribute = D.s(cfg.get("value_attribute"));

		setRealSrc(src, tar);
		setRealTar(src, tar);

	}

	/**
	 * Keeps tar when the schema's target dblink id equals tar's config id, or swaps to src when it
	 * matches src's id instead. For example, target dblink 7 with src id 7 and tar id 9 gives
	 * real_tar = src; when neither matches, tar is kept.
	 */
	private void setRealTar(final ConnectionWrapper src, final ConnectionWrapper tar) {
		long data_target_id = schema.getLong("data_target_id");
		DynamicObject data_target = BusinessDataServiceHelper.loadSingle(data_target_id, "isc_data_source");
		long tar_dblink_id = data_target.getLong("dblink_id");
		if (tar_dblink_id == tar.getConfig().getLong("id")) {
			real_tar = tar;
		} else if (tar_dblink_id == src.getConfig().getLong("id")) {
			real_tar = src;
		} else {
			real_tar = tar;
		}
	}

	/**
	 * Mirrors setRealTar for the source side, so a schema whose source dblink equals tar's config
	 * id reads its source from tar.
	 */
	private void setRealSrc(final ConnectionWrapper src, final ConnectionWrapper tar) {
		long data_source_id = schema.getLong("data_source_id");
		DynamicObject data_source = BusinessDataServiceHelper.loadSingle(data_source_id, "isc_data_source");
		long src_dblink_id = data_source.getLong("dblink_id");
		if (src_dblink_id == src.getConfig().getLong("id")) {
			real_src = src;
		} else if (src_dblink_id == tar.getConfig().getLong("id")) {
			real_src = tar;
		} else {
			real_src = src;
		}
	}

	/**
	 * Returns a recorded target OID when one exists; otherwise it derives the target value from
	 * the source record's judge fields.
	 */
	@Override
	public Object cast(String id) {
		String target_oid = lookupTargetOid(id);
		if (target_oid != null) {
			return target_oid;
		}
		// 目标中没有，加载源对象数据
		prepareForMapping();
		final Map<String, Object> src_data = loadSourceJudgeKeys(id);
		DynamicObject cfg = getRuleConfig();
		// A null row means the source has no record with this primary key.
		if (src_data == null) {
			// With a default value configured, a missing source record yields null instead of an
			// error.
			if (D.s(cfg.get("default_value")) != null) {
				return null;
			}
			// 报错，提示源对象没有该ID
			prepareForLookup();
			throw new IscBizException(String.format(
					ResManager.loadKDString("ID为（%1$s）的“%2$s”不存在！",
							"AutoMappingRule_16", "isc-iscb-platform-core", new Object[0]),
					id, source.getString("name")));
		}
		// 将源系统数据解析为目标系统值
		final Map<String, Object> tar_data = mapping.translateJudgeFieldsOnly(src_data);
		Object target = loadTargetValue(tar_data);
		if (target == null) {
			// When a data copy trigger is configured, a miss returns null without copying
			// anything.
			if (cfg.get("data_copy_trigger") != null) {
				return null;
			}
			if (run_data_copy_on_missed) {
				// 执行数据集成方案
				target = TraceStack.run(TraceType.EXE_DCS, mapping.getParam().getSchema(), new TraceTask() {
					@Override
					public Object invoke() {
						return runDataCopy(id);
					}
				});
				// 重新加载目标对象数据
				if (value_attribute != null) {
					target = loadTargetValue(tar_data);
				}
			} else {
				if (D.s(cfg.get("default_value")) == null) {
					// 无法根据源数据找到对应的目标数据
					src_data.remove("$id");
					src_data.remove("$pk");
					throw new IscBizException("根据转换规则（" + cfg.getString("number") + "：" + cfg.getString("name")
							+ "）无法将源系统字段值（" + src_data + "）转换为目标系统值！\r\n"
							+ "解决办法：请检查（1）依赖的基础资料是否已同步；（2）使用的值转换规则是否恰当；（3）值转换规则的实现是否正确，参考资料：support.example/article/45419。");
				}
			}
		}
		return target;
	}

	/**
	 * Returns null at once when the schema does not record OID mappings; otherwise it looks up by
	 * the primary keys of both connection configs and the two metadata schemas.
	 */
	private String lookupTargetOid(String id) {
		if (!record_oid_mappings) {
			return null;
		}
		prepareForLookup();
		long source_connection = D.l(getSourceConnection().getConfig().getPkValue());
		long target_connection = D.l(getTargetConnection().getConfig().getPkValue());
		return DataCopyOidLookup.lookup(id, source_connection, source, target_connection, target);
	}

	/**
	 * Copies a single source record end to end: full load, full translation and a write to the
	 * target. It then adds the OID log and mapping records when the schema parameters enable them.
	 */
	private Object runDataCopy(String src_id) {
		// 加载源单据
		Map<String, Object> src_data = loadSourceData(src_id);
		// 执行字段转换
		Map<String, Object> tar_data = mapping.translateAll(src_data);
		// 将目标数据另存为（新建）
		Object tar_id = saveTargetData(tar_data);
		if (param.isRecordOidLog()) {
			DataCopyOidLog.saveLog(param, src_data, tar_data, null);
		}
		// 记录映射关系
		if (param.recordOidMappings()) {
			DataCopyOidLookup.saveOidMapping(param, src_data, tar_data);
		}
		return tar_id;
	}

	/**
	 * The target primary key is read back from tar_data after the write, so the output must have
	 * stored it there. Otherwise UnsupportedOperationException is thrown, naming the schema and
	 * rule numbers.
	 */
	private Object saveTargetData(Map<String, Object> tar_data) {
		DataCopyOutput output = new DataCopyOutput(param);
		output.prepare();
		output.write(tar_data);

		Object id = tar_data.get(param.getTargetPrimaryKey());
		if (id != null) {
			return id;
		}
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("数据集成方案（%1$s）执行后没有返回目标单ID，自动映射规则（%2$s）不能将其用于自动同步。",
						"AutoMappingRule_20", "isc-iscb-platform-core", new Object[0]),
						param.getSchema().get(FIELD_NUMBER),
						getRuleConfig().get(FIELD_NUMBER)));
	}

	/**
	 * A DataRow result is turned into a plain map before the schema's optional decorator adjusts
	 * it.
	 */
	private Map<String, Object> loadSourceData(String id) {
		Map<String, Object> data = innerLoadSourceData(id);
		if (data instanceof DataRow) {
			data = ((DataRow) data).toMap();
		}
		SourceDataDecorator decorator = param.getSourceDataDecorator();
		if (decorator != null) {
			decorator.decorate(data, param);
		}
		return data;
	}

	/**
	 * Only table and entity sources are supported; any other source type throws
	 * UnsupportedOperationException.
	 */
	private Map<String, Object> innerLoadSourceData(String id) {
		if (param.sourceIsTable()) {
			return loadSourceDataFromTable(id);
		}
		if (param.sourceIsEntity()) {
			return loadSourceDataFromEntity(id);
		}
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("数据集成方案（%1$s）的源不是数据表或实体，不能用于自动映射规则（%2$s）！",
						"AutoMappingRule_21", "isc-iscb-platform-core", new Object[0]),
						param.getSchema().get(FIELD_NUMBER),
						getRuleConfig().get(FIELD_NUMBER)));
	}

	/**
	 * Runs the build once per rule instance; later calls find mapping set and do nothing.
	 */
	private void prepareForMapping() {
		if (mapping == null) {
			param = new DataCopyParam(schema, getSourceConnection(), getTargetConnection());
			mapping = new DataCopyMapping(param);
		}
	}

	/**
	 * Guarded on target only, since source and target are always assigned together here.
	 */
	private void prepareForLookup() {
		if (target == null) {
			source = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"), "isc_metadata_schema");
			target = BusinessDataServiceHelper.loadSingle(schema.getLong("target_schema_id"), "isc_metadata_schema");
		}
	}

	private Object loadTargetValue(Map<String, Object> data) {
		if (param.targetIsTable()) {
			return loadTargetValueFromTable(data);
		}
		return loadTargetValueFromEntity(data);
	}

	/**
	 * TableUtil builds the query and fills values and types as bind parameters. Only the first
	 * column of the first row is returned, or null when no row matches.
	 */
	private Object loadTargetValueFromTable(Map<String, Object> data) {
		ConnectionWrapper tar = getTargetConnection();
		Table table = ConnectionManager.getTable(tar, param.getTargetTableName());
		String jf = param.getJudgeField();
		List<String> judgeFields = param.getJudgeFields();
		String attribute = getTargetValueAttribute();
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		String sql = TableUtil.generateQuerySingleValueSQL(table, attribute, data, jf, judgeFields, values, types);
		ObjectReader<DataRow> reader = tar.executeQuery(sql, values, types);
		try {
			DataRow row = reader.read();
			if (row == null) {
				return null;
			}
			return row.getValue(0);
		} finally {
			reader.close();
		}
	}

	/**
	 * For example, with no value_attribute configured the target primary key is returned; with
	 * value_attribute set to number, that column is read instead.
	 */
	private String getTargetValueAttribute() {
		return value_attribute == null ? param.getTargetPrimaryKey() : value_attribute;
	}

	/**
	 * Asks the target entity for one attribute, filtered by equality on every judge field. For
	 * judge fields number and org this yields number = v1 AND org = v2.
	 */
	private Object loadTargetValueFromEntity(Map<String, Object> tar_data) {
		Map<String, Object> requires = new HashMap<String, Object>();
		String attribute = getTargetValueAttribute();
		requires.put(attribute, 1);
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>(param.getJudgeFields().size());
		for (String name : param.getJudgeFields()) {
			Map<String, Object> item = new HashMap<String, Object>();
			filter.add(item);
			item.put(FILTER_COLUMN, name);
			item.put(FILTER_COMPARE, "=");
			item.put(FILTER_VALUE, tar_data.get(name));
			item.put(FILTER_LINK, "AND");
		}
		// The last item loses its link so the condition chain ends without a trailing AND.
		filter.get(filter.size() - 1).remove(FILTER_LINK);
		String entity = param.getTargetSchema().getString(FULL_NAME);
		ConnectionWrapper tar = getTargetConnection();
		ObjectReader<Map<String, Object>> reader = tar.getFactory().query(tar, entity, requires, filter, null);
		try {
			Map<String, Object> map = reader.read();
			return map == null ? null : map.get(attribute);
		} finally {
			reader.close();
		}
	}

	/**
	 * Uses the same source-type dispatch as innerLoadSourceData, but reads only the judge fields.
	 */
	private Map<String, Object> loadSourceJudgeKeys(String id) {
		if (param.sourceIsTable()) {
			return loadSourceJudgeKeysFromTable(id);
		}
		if (param.sourceIsEntity()) {
			return loadSourceJudgeKeysFromEntity(id);
		}
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("数据集成方案（%1$s）的源不是数据表或实体，不能用于自动映射规则（%2$s）！",
						"AutoMappingRule_21", "isc-iscb-platform-core", new Object[0]),
						param.getSchema().get(FIELD_NUMBER),
						getRuleConfig().get(FIELD_NUMBER)));
	}

	/**
	 * Requests the full field set that SQLUtil derives from the schema, filtered by the source
	 * primary key.
	 */
	private Map<String, Object> loadSourceDataFromEntity(String id) {
		Map<String, Object> requires = SQLUtil.prepareRequires(param.getSchema());
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		filter.add(item);
		item.put(FILTER_COLUMN, param.getSourcePrimaryKey());
		item.put(FILTER_COMPARE, "=");
		item.put(FILTER_VALUE, id);
		String entity = param.getSourceSchema().getString(FULL_NAME);
		ConnectionWrapper src = getSourceConnection();
		ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, requires, filter, null);
		try {
			return reader.read();
		} finally {
			reader.close();
		}
	}

	/**
	 * Requests just the source judge fields, which is enough for the translation in cast.
	 */
	private Map<String, Object> loadSourceJudgeKeysFromEntity(String id) {
		Map<String, Object> requires = new HashMap<String, Object>(param.getSourceJudgeFields().size());
		for (String name : param.getSourceJudgeFields()) {
			requires.put(name, 1);
		}
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		filter.add(item);
		item.put(FILTER_COLUMN, param.getSourcePrimaryKey());
		item.put(FILTER_COMPARE, "=");
		item.put(FILTER_VALUE, id);
		String entity = param.getSourceSchema().getString(FULL_NAME);
		ConnectionWrapper src = getSourceConnection();
		ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, requires, filter, null);
		try {
			return reader.read();
		} finally {
			reader.close();
		}
	}

	/**
	 * Selects every column of the source table for the row whose primary key equals id.
	 */
	private Map<String, Object> loadSourceDataFromTable(String id) {

		ConnectionWrapper cn = getSourceConnection();
		Table table = ConnectionManager.getTable(cn, param.getSourceTableName());
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column f = table.getField(i);
			// A comma is added only once something follows "SELECT ", so none precedes the first
			// column.
			if (sql.length() > "SELECT ".length()) {
				sql.append(", ");
			}
			sql.append(f.getBinding());
		}
		sql.append(" FROM ").append(table.getQuotedName());
		Column pk = table.getPrimaryKey();
		sql.append(" WHERE ").append(pk.getBinding()).append("=?");
		// The string id is converted to the primary key column's parameter form and SQL type
		// before binding.
		List<Object> values = Collections.singletonList(pk.toSqlParam(id));
		List<Integer> types = Collections.singletonList(pk.getSqlType());

		ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types);
		try {
			return reader.read();
		} finally {
			reader.close();
		}

	}

	/**
	 * Selects only the judge field columns, looked up by name in the table, for the row with this
	 * primary key.
	 */
	private Map<String, Object> loadSourceJudgeKeysFromTable(String id) {

		ConnectionWrapper cn = getSourceConnection();
		Table table = ConnectionManager.getTable(cn, param.getSourceTableName());
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		for (String name : param.getSourceJudgeFields()) {
			Column f = table.getField(name);
			if (sql.length() > "SELECT ".length()) {
				sql.append(", ");
			}
			sql.append(f.getBinding());
		}
		sql.append(" FROM ").append(table.getQuotedName());
		Column pk = table.getPrimaryKey();
		sql.append(" WHERE ").append(pk.getBinding()).append("=?");
		List<Object> values = Collections.singletonList(pk.toSqlParam(id));
		List<Integer> types = Collections.singletonList(pk.getSqlType());

		ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types);
		try {
			return reader.read();
		} finally {
			reader.close();
		}

	}

	/**
	 * Both caching modes follow the rule's iscached flag.
	 */
	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString("iscached"));
	}

	@Override
	public boolean useRedisCache() {
		return useDbCache();
	}

}
