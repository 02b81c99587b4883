/*
 * Cache factory for published flows. It reads the entity isc_service_flow_r, takes the JSON text
 * in define_json_tag, converts it to a map, and hands that map to ServiceFlowParser to build the
 * Flow.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;

/**
 * 已发布服务流程的缓存工厂：由发布记录中的流程定义解析出流程
 */
public class ServiceFlowFactory implements CacheableObjectFactory<Flow> {

	@Override
	public String entityType() {
		return "isc_service_flow_r";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Flow create(DynamicObject cfg) {
		Map<String, Object> define = (Map<String, Object>) Json.toObject(cfg.getString("define_json_tag"));
		return ServiceFlowParser.parse(define);
	}

	@Override
	public Class<Flow> target() {
		return Flow.class;
	}
}
