/*
 * Runs the default pre-handling on an imported data source, removes its dblink and connection type
 * keys, and forces it enabled.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.entity.EntityType;

public class DataSourcePreHandler implements PreHandler{
	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		PreHandler.super.handle(data, entityType);
		data.remove("dblink");
		data.remove("dblink_id");
		data.remove("connection_type");
		data.put("enable", 1);
	}
}
