/*
 * Holds one static check on an API record; it tolerates null and records whose entity has no
 * openapi_version property.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成API的公共方法
 */
public class ApiUtil {

	/** API是否发布为开放平台2.0版本（openapi_version 为 2） */
	public static boolean isVersion2Api(DynamicObject api) {
		return api != null && api.containsProperty("openapi_version") && "2".equals(api.getString("openapi_version"));
	}
}
