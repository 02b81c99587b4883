/*
 * Wraps an integration object's metadata record, classifies it by its type field, and lazily
 * resolves its database table through the connection a subclass supplies. The table is looked up
 * at most once per instance using double-checked locking, then cached.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public abstract class AbstractDataRepository {

	private DynamicObject meta;
	/**
	 * Volatile, so that a table published by initTable is seen fully by threads that read it
	 * unlocked in getTable.
	 */
	private volatile Table table;

	protected AbstractDataRepository(DynamicObject meta) {
		this.meta = meta;
	}

	protected abstract ConnectionWrapper getConnection();

	public final DynamicObject getMeta() {
		return meta;
	}

	public final boolean isTable() {
		// Each type check calls equals on the type value, so meta must hold a non-null type.
		return meta.get("type").equals("TABLE");
	}

	public final Table getTable() {
		Table table = this.table;
		if (table == null) {
			table = initTable();
		}
		return table;
	}

	private synchronized Table initTable() {
		Table table = this.table;
		// Checked again under the lock so that concurrent first callers resolve the table only
		// once. A non-TABLE object throws instead of caching anything.
		if (table == null) {
			if (!isTable()) {
				throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）不是数据表！", "AbstractDataRepository_2", "isc-iscb-platform-core", new Object[0]), meta.getString("number")));
			}

			String tableName = getTableName();
			ConnectionWrapper cn = getConnection();
			this.table = table = ConnectionManager.getTable(cn, tableName);
		}
		return table;
	}

	public final String getTableName() {
		return D.s(meta.get("table_name"));
	}

	public final boolean isView() {
		return meta.get("type").equals("VIEW");
	}

	public final boolean isEntity() {
		return meta.get("type").equals("ENTITY");
	}

	public final boolean isQuery() {
		return meta.get("type").equals("QUERY");
	}

	public final boolean isService() {
		return meta.get("type").equals("SERVICE");
	}

	public final boolean isStruct() {
		return meta.get("type").equals("STRUCT");
	}

	/**
	 * 获取主键标识
	 */
	public final String getPrimaryKey() {
		// 头部主键
		return MetaUtil.getPrimaryKey(meta);
	}

}
