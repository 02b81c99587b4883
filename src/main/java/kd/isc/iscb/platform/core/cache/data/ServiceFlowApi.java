/*
 * Caches service flow API records (isc_apic_by_sf) through a factory that CacheableObjectManager
 * receives when this class initializes.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 服务流程API（isc_apic_by_sf）缓存
 *
 */
public class ServiceFlowApi implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private ServiceFlowApi(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject getByNumber(String number) {
		ServiceFlowApi api = CacheableObjectManager.getByNumber(ServiceFlowApi.class, number);
		// A missing number yields null rather than an exception, and the caller decides how to
		// react.
		return api == null ? null : api.cfg;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ServiceFlowApi>() {

			@Override
			public String entityType() {
				return "isc_apic_by_sf";
			}

			@Override
			public ServiceFlowApi create(DynamicObject cfg) {
				return new ServiceFlowApi(cfg);
			}

			@Override
			public Class<ServiceFlowApi> target() {
				return ServiceFlowApi.class;
			}
		});
	}
}
