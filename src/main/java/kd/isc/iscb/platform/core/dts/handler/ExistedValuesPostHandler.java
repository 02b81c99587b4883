/*
 * Base post handler that copies the named fields from the stored record with the same primary key
 * onto the imported object. An overwrite therefore keeps local settings, while a new record keeps
 * the imported values. Subclasses only pass the field names.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 导入覆盖已有记录时，沿用已有记录中与环境相关的字段（如启用状态），新记录则按导入数据
 */
abstract class ExistedValuesPostHandler implements PostHandler {

	private final String[] fields;

	ExistedValuesPostHandler(String... fields) {
		this.fields = fields;
	}

	@Override
	public void handle(DynamicObject o) {
		Object id = o.getPkValue();
		// With no primary key there is nothing to look up, so the imported values stand.
		if (id == null) {
			return;
		}
		DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
		List<String> list = new ArrayList<String>(fields.length);
		// Names this entity type lacks are dropped, so one subclass can serve entities with
		// different fields; if none are left, no query runs.
		for (String field : fields) {
			if (properties.containsKey(field)) {
				list.add(field);
			}
		}
		if (list.isEmpty()) {
			return;
		}
		String entityName = o.getDataEntityType().getName();
		QFilter[] filters = { new QFilter("id", "=", id) };
		// Example: for fields enable and state, queries enable,state by id and copies both. If
		// there is no stored row, queryOne gives null and o is unchanged.
		DynamicObject existed = QueryServiceHelper.queryOne(entityName, StringUtil.join(list, ","), filters);
		if (existed != null) {
			for (String field : list) {
				o.set(field, existed.get(field));
			}
		}
	}
}
