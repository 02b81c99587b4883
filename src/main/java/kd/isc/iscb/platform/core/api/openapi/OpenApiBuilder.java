/*
 * The contract for publishing an integration API record to the open platform. Implementations
 * build and save the record; the default method derives the number from the record's entity name
 * through ApiClassify.
 */
package kd.isc.iscb.platform.core.api.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiClassify;

/**
 * 把集成API发布为开放平台API
 */
public interface OpenApiBuilder {

	/** 构造开放平台API并保存，返回开放平台API对象 */
	DynamicObject buildApiServiceAndSave(DynamicObject iscApi);

	/** 开放平台API编码：API类型前缀 + 集成API编码，如 script_xxx */
	default String getOpenApiNumber(DynamicObject iscApi) {
		return ApiClassify.getPrefix(iscApi.getDataEntityType().getName()) + iscApi.getString("number");
	}
}
