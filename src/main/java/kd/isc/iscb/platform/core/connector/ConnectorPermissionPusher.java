/*
 * Queries enabled isc_metadata_schema rows whose group's dblink is this connection's id, ordered
 * by full_name. The full names are grouped under their type in a LinkedHashMap.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 读取集成平台在某个连接上使用的集成对象，作为推送给远程连接器的授权数据：元数据类型 → 对象全名列表
 */
public final class ConnectorPermissionPusher {

	private ConnectorPermissionPusher() {
	}

	public static Map<Object, Object> readPermission(ConnectionWrapper cn) {
		DynamicObject cfg = cn.getConfig();
		QFilter filter = new QFilter("group.dblink", "=", cfg.getLong("id"));
		filter.and("enable", "=", "1");
		DynamicObjectCollection metas = QueryServiceHelper.query("isc_metadata_schema", "full_name,type",
				new QFilter[] { filter }, "full_name");

		Map<Object, Object> permission = new LinkedHashMap<Object, Object>();
		// Example: rows (A, T1), (B, T2), (C, T1) in that order give {T1=[A, C], T2=[B]}. Types
		// keep the order in which they are first seen.
		for (DynamicObject meta : metas) {
			String type = D.s(meta.get("type"));
			String fullName = D.s(meta.get("full_name"));
			// Rows missing either value are skipped instead of being stored under a null key or as
			// a null name.
			if (type == null || fullName == null) {
				continue;
			}
			@SuppressWarnings("unchecked")
			List<Object> names = (List<Object>) permission.get(type);
			if (names == null) {
				names = new ArrayList<Object>();
				permission.put(type, names);
			}
			names.add(fullName);
		}
		return permission;
	}
}
