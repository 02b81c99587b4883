/*
 * Adapts the generic accessors of AbstractDataRepository to the target-side names of
 * DataCopyConsumer, so the given meta object serves as the copy target. getConnection returns the
 * target connection, so every inherited lookup works against the target system.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;

/**
 * 以集成对象（isc_metadata_schema）为目标的数据消费者，目标对象的类型、数据表、主键取自集成对象。
 */
public abstract class AbstractDataCopyConsumer extends AbstractDataRepository implements DataCopyConsumer {

	protected AbstractDataCopyConsumer(DynamicObject meta) {
		super(meta);
	}

	@Override
	protected ConnectionWrapper getConnection() {
		return getTargetConnection();
	}

	@Override
	public DynamicObject getTargetSchema() {
		return getMeta();
	}

	@Override
	public boolean targetIsTable() {
		return isTable();
	}

	@Override
	public boolean targetIsEntity() {
		return isEntity();
	}

	@Override
	public boolean targetIsService() {
		return isService();
	}

	@Override
	public Table getTargetTable() {
		return getTable();
	}

	@Override
	public String getTargetTableName() {
		return getTableName();
	}

	@Override
	public String getTargetPrimaryKey() {
		return getPrimaryKey();
	}
}
