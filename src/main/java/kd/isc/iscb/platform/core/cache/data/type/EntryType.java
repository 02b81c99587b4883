/*
 * Data type of an entry field whose rows are described by another MetaDataSchema. On first use, it
 * looks that schema up by number within the owning schema's data source and caches it. Values pass
 * through forSave and forJson unchanged.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 分录数据类型
 *
 */
public class EntryType implements DataType {

	private DynamicObject item;
	private DynamicObject owner;
	private MetaDataSchema schema;

	public EntryType(DynamicObject item, DynamicObject meta) {
		this.item = item;
		this.owner = meta;
	}

	public MetaDataSchema getSchema() {
		MetaDataSchema schema = this.schema;
		// The query runs only while schema is null. It matches group against the owner's group_id
		// and number against this field row's data_schema.
		if (schema == null) {
			long dataSource = owner.getLong("group_id");
			String number = item.getString("data_schema");
			QFilter filter = new QFilter("group", "=", dataSource).and("number", "=", number);
			schema = this.schema = MetaDataSchema.getOneSchemaByFilter(filter);
			// When nothing matches, throws IscBizException naming the missing number and the
			// number of the owner's data source.
			if (schema == null) {
				Object ds = owner.getDynamicObject("group").get("number");
				throw new IscBizException(String.format(ResManager.loadKDString("没有找到分录实体（%1$s@%2$s）的集成对象！",
						"EntryType_2", "isc-iscb-platform-core",new Object[0]), number, ds));
			}
		}
		return schema;
	}

	@Override
	public Object narrow(Object outerValue) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
	}

	public Object forJson(Object object) {
		return object;
	}
}
