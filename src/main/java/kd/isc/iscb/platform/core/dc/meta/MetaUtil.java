/*
 * Reads the single header primary-key field name from an integration object's property entries.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

public class MetaUtil {

	/**
	 * 集成对象的表头主键字段；没有主键或者是多字段主键时返回 null
	 */
	public static String getPrimaryKey(DynamicObject meta) {
		// Entries with a blank name are ignored. The same field flagged twice still counts as one
		// key, while two different names, such as id and code, give null.
		String pk = null;
		for (DynamicObject item : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (item.getBoolean("is_primary_key")) {
				String field = D.s(item.get("prop_name"));
				if (field == null) {
					continue;
				}
				if (pk != null && !field.equals(pk)) {
					return null;
				}
				pk = field;
			}
		}
		return pk;
	}
}
