/*
 * Resets a data-copy trigger record that is being imported and reconciles its schema category. The
 * trigger count and last-trigger time are cleared. The trigger is disabled unless it is an event
 * trigger loaded from the database. If the entity has a schema_category property, an empty
 * imported category is filled from the stored record, while a differing one is looked up by name
 * and saved onto the linked data-copy schema.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerPostHandler implements PostHandler{

	private static final String SCHEMA_CATEGORY = "schema_category";
	
	@Override
	public void handle(DynamicObject o) {
		o.set("total_count", 0);
		o.set("trigged_time",null);
		// 若是从数据库中查询出来的计划任务则不进行自动启用操作
		if("event".equals(o.getString("trigger_type"))) {
			if(!o.getDataEntityState().getFromDatabase()) {
				o.set("enable", 0);
			}
		}else {
			o.set("enable", 0);
		}
		//给schema_category字段赋值
		setCategory(o);
	}

	private static void setCategory(DynamicObject o) {
		// Entity types without a schema_category property are left unchanged.
		if(null != o.getDataEntityType().getProperties().get(SCHEMA_CATEGORY)) {
			String importCategoryName = o.getString(SCHEMA_CATEGORY);
			// A blank imported category takes the value from the stored record with the same id,
			// or null when no such record exists yet.
			if(D.s(importCategoryName) == null) {
				o.set(SCHEMA_CATEGORY, getSchemaCategory(o));
			}else {
				setSchemaCategory(o, importCategoryName);
			}
		}
	}

	private static void setSchemaCategory(DynamicObject o, String importCategoryName) {
		String schemaCategory = getSchemaCategory(o);
		// Nothing is done for a record not yet stored, or when the names match ignoring case, e.g.
		// "Sales" against "SALES".
		if(schemaCategory == null || importCategoryName.equalsIgnoreCase(schemaCategory)) {
			return;
		}
		QFilter qFilter = new QFilter("name", "=", importCategoryName);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_schema_category", "id", new QFilter[] {qFilter});
		// An imported name with no matching isc_schema_category row is ignored. Otherwise the
		// category id is written to the isc_data_copy row named by data_copy_id, not to the
		// trigger itself, and that row is saved immediately; CommonUtil.check then evaluates the
		// save result.
		if(dynamicObject != null) {
			long id = dynamicObject.getLong("id");
			DynamicObject data_copy = BusinessDataServiceHelper.loadSingle(o.getLong("data_copy_id"), "isc_data_copy");
			data_copy.set("schema_category_id", id);
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "isc_data_copy", new DynamicObject[] {data_copy}, ImportDynamicObject.getOption());
			CommonUtil.check(operationResult);
		}
	}
	
	/**
	 * Returns the stored schema_category of the record with the same id and entity type, or null
	 * if no such record is stored.
	 */
	private static String getSchemaCategory(DynamicObject o) {
		long id = o.getLong("id");
		String name = o.getDynamicObjectType().getName();
		if(QueryServiceHelper.exists(name, id)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, name);
			return dynamicObject.getString(SCHEMA_CATEGORY);
		}else {
			return null;
		}
	}
}
