/*
 * Attaches child entry rows to a source row. For each configured entry table it selects the rows
 * whose master-key column equals the row's primary-key value, and stores them as a list under the
 * entry table's name. It fails when there is no source primary key, when the row has no value for
 * it, or when the name is already used in the row.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

public class EntryTableDataDecorator implements SourceDataDecorator {

	@Override
	public void registerLine(DataCopyParam dataCopyParam) {
		DataCopyDebugger.registerLine(dataCopyParam, "entries_table_read",
				ResManager.loadKDString("分录表读取", "EntryTableDataDecorator_1", "isc-iscb-platform-core"));
	}

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		DataCopyDebugger.trap(param, "entries_table_read", data, null);
		String pk = param.getSourcePrimaryKey();
		if (pk == null) {
			throw new IscBizException(
					String.format(
							ResManager.loadKDString("“%1$s（%2$s）”源对象没有单字段主键，不支持分录表取数特性。",
									"EntryTableDataDecorator_5", "isc-iscb-platform-core"),
							param.getSourceSchema().get("name"), param.getSourceSchema().get("number")));
		}
		Object id = data.get(pk);
		if (id == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("“%1$s（%2$s）”源数据没有提供主键字段值，请选择源对象的主键字段“%3$s”。",
							"EntryTableDataDecorator_6", "isc-iscb-platform-core"),
					param.getSourceSchema().get("name"), param.getSourceSchema().get("number"), pk));
		}
		// Each value is a triple of the entry table schema, the name of its field holding the
		// master id, and an optional ORDER BY text.
		for (Map.Entry<String, Triple<Schema, String, String>> e : param.getSourceEntryTables().entrySet()) {
			Triple<Schema, String, String> entryDef = e.getValue();// table schema, master key, order by
			Column master_field = entryDef.getA().getField(entryDef.getB());
			// The id is converted by the master field and bound with that field's SQL type, so the
			// parameter matches the entry column rather than the source key's type.
			Object master = master_field.toSqlParam(id);
			String sql = generateSelect(e, param);
			ObjectReader<DataRow> reader = param.getSourceConnection().executeQuery(sql,
					Collections.singletonList(master), Collections.singletonList(master_field.getSqlType()));
			List<?> entries = DbUtil.toList(reader, entryDef.getA().getPrimaryKeyName());
			// The list is already stored when a clash is found, so the row map is left changed
			// when the exception is raised.
			Object old = data.put(e.getKey(), entries);
			if (old != null) {
				throw new IscBizException(String
						.format(ResManager.loadKDString("源数据属性名（%s）重复。", "EntryTableDataDecorator_7",
								"isc-iscb-platform-core"), e.getKey()));
			}
		}
	}

	/**
	 * Builds e.g. SELECT a,b FROM T WHERE fmaster=? ORDER BY fseq, with the single ? bound to the
	 * master id. The selected fields are checked against the configured relations first.
	 */
	private String generateSelect(Map.Entry<String, Triple<Schema, String, String>> e, DataCopyProvider param) {
		Triple<Schema, String, String> entryDef = e.getValue();
		Schema table = entryDef.getA();
		Set<String> fieldSet = SQLUtil.getSelectedFields(table, e.getKey(), param);
		SQLUtil.checkRelations(param, fieldSet, e.getKey(), "entry_table",
				ResManager.loadKDString("分录", "EntryTableDataDecorator_4", "isc-iscb-platform-core"));
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(StringUtil.join(fieldSet, ","));
		sql.append(" FROM ").append(table.getQuotedName());
		String master = table.getField(entryDef.getB()).getBinding();
		sql.append(" WHERE ").append(master).append("=?");
		if (entryDef.getC() != null)// 增加排序
			sql.append(" ORDER BY ").append(entryDef.getC());
		return sql.toString();
	}

}
