/*
 * Attaches referenced rows to a source row. For each configured reference table it reads the row's
 * foreign-key value, looks up the referenced row by primary key, and stores it as a map under the
 * reference's name. A null foreign key stores null without a query. A missing referenced row
 * stores a map holding only an $error message instead of failing.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class RefTableDataDecorator implements SourceDataDecorator {

	@Override
	public void registerLine(DataCopyParam dataCopyParam) {
		DataCopyDebugger.registerLine(dataCopyParam, "ref_table_read",
				ResManager.loadKDString("外键表读取", "RefTableDataDecorator_1", "isc-iscb-platform-core"));
	}

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		DataCopyDebugger.trap(param, "ref_table_read", data, null);
		// Each value pairs the referenced table's schema with the name of the source field holding
		// the foreign key.
		for (Map.Entry<String, Pair<Schema, String>> e : param.getSourceRefTables().entrySet()) {
			Map<String, Object> row = null;
			String ref_field = e.getValue().getValue();
			Object ref = data.get(ref_field);
			if (ref != null) {
				Schema schema = e.getValue().getKey();
				String sql = generateSelect(e, param);
				Column pk = schema.getField(schema.getPrimaryKeyName());
				ConnectionWrapper cn = param.getSourceConnection();
				List<Object> params = Collections.singletonList(pk.toSqlParam(ref));
				List<Integer> types = Collections.singletonList(pk.getSqlType());
				ObjectReader<DataRow> reader = cn.executeQuery(sql, params, types);
				row = readRow(reader, ref, schema.getName());
			}
			// The clash check fires only when an earlier value under this name is non-null, and
			// the new value is already stored by then.
			Object old = data.put(e.getKey(), row);
			if (old != null) {
				throw new IscBizException(String.format(ResManager.loadKDString("源数据属性名（%s）重复。", "RefTableDataDecorator_6",
						"isc-iscb-platform-core"), e.getKey()));
			}
		}
	}

	/**
	 * Reads at most one row, and the reader is closed in every case, including when reading
	 * throws.
	 */
	private Map<String, Object> readRow(ObjectReader<DataRow> reader, Object id, String table) {
		try {
			DataRow row = reader.read();
			if (row != null) { // Found
				return row.toMap();
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("$error", String.format(
					ResManager.loadKDString("脏数据，ID（%1$s）在表（%2$s）中不存在！", "RefTableDataDecorator_7",
							"isc-iscb-platform-core"),
					id, table));
			return map;
		} finally {
			reader.close();
		}
	}

	/**
	 * Produces e.g. SELECT a,b FROM T WHERE fid=?, with the ? bound to the foreign-key value as
	 * converted by the primary-key column.
	 */
	private String generateSelect(Map.Entry<String, Pair<Schema, String>> e, DataCopyProvider param) {
		Schema table = e.getValue().getKey();
		Set<String> fields = SQLUtil.getSelectedFields(table, e.getKey(), param);

		SQLUtil.checkRelations(param, fields, e.getKey(), "ref_table",
				ResManager.loadKDString("外键", "RefTableDataDecorator_5", "isc-iscb-platform-core"));
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(StringUtil.join(fields, ","));
		sql.append(" FROM ").append(table.getQuotedName());
		String pk = table.getPrimaryKeyName();
		sql.append(" WHERE ").append(table.getField(pk).getBinding()).append("=?");
		return sql.toString();
	}

}
