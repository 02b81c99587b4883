/*
 * Adapts the AbstractDataRepository accessors to the source-side names of DataCopyProvider; each
 * override forwards to the matching inherited method unchanged. getConnection is bound to the
 * source connection, so inherited lookups read from the source system. Providers also expose view,
 * query and struct checks, which the consumer side lacks.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;

/**
 * 以集成对象（isc_metadata_schema）为来源的数据提供者，来源对象的类型、数据表、主键取自集成对象。
 */
public abstract class AbstractDataCopyProvider extends AbstractDataRepository implements DataCopyProvider {

	protected AbstractDataCopyProvider(DynamicObject meta) {
		super(meta);
	}

	@Override
	protected ConnectionWrapper getConnection() {
		return getSourceConnection();
	}

	@Override
	public DynamicObject getSourceSchema() {
		return getMeta();
	}

	@Override
	public boolean sourceIsTable() {
		return isTable();
	}

	@Override
	public Table getSourceTable() {
		return getTable();
	}

	@Override
	public String getSourceTableName() {
		return getTableName();
	}

	@Override
	public boolean sourceIsView() {
		return isView();
	}

	@Override
	public boolean sourceIsEntity() {
		return isEntity();
	}

	@Override
	public boolean sourceIsQuery() {
		return isQuery();
	}

	@Override
	public boolean sourceIsStruct() {
		return isStruct();
	}

	@Override
	public String getSourcePrimaryKey() {
		return getPrimaryKey();
	}
}
