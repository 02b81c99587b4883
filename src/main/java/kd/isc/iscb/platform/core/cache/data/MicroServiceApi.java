/*
 * Caches microservice API records (isc_apic_mservice) and exposes their columns through typed
 * getters. Both getSchema overloads pass through check, so they either return a wrapper holding a
 * record or throw IscBizException naming the requested id or number. The getters can therefore
 * rely on cfg being set. The factory registered in the static block is what lets
 * CacheableObjectManager build the wrapper.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 微服务API（isc_apic_mservice）缓存
 *
 */
public class MicroServiceApi implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private MicroServiceApi(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getCfg() {
		return cfg;
	}

	/**
	 * inputs is a child entry collection of the record, read live from it on each call.
	 */
	public DynamicObjectCollection getInputs() {
		return cfg.getDynamicObjectCollection("inputs");
	}

	public String getServiceName() {
		return cfg.getString("service_name");
	}

	public String getMethod() {
		return cfg.getString("method");
	}

	public String getServiceType() {
		return cfg.getString("service_type");
	}

	public String getCloudId() {
		return cfg.getString("cloudid");
	}

	public String getAppId() {
		return cfg.getString("appid");
	}

	public static MicroServiceApi getSchema(long id) {
		return check(CacheableObjectManager.get(MicroServiceApi.class, id), id);
	}

	public static MicroServiceApi getSchema(String number) {
		return check(CacheableObjectManager.getByNumber(MicroServiceApi.class, number), number);
	}

	/**
	 * key is typed Object so that one message serves both the long id and the string number.
	 */
	private static MicroServiceApi check(MicroServiceApi api, Object key) {
		if (api == null || api.cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("微服务API（%s）不存在。",
					"MicroServiceApi_1", "isc-iscb-platform-core", new Object[0]), key));
		}
		return api;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<MicroServiceApi>() {

			@Override
			public String entityType() {
				return "isc_apic_mservice";
			}

			@Override
			public MicroServiceApi create(DynamicObject cfg) {
				return new MicroServiceApi(cfg);
			}

			@Override
			public Class<MicroServiceApi> target() {
				return MicroServiceApi.class;
			}
		});
	}
}
