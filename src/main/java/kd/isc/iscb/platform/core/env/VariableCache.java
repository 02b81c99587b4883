/*
 * Caches the value field of each isc_env_variable record, looked up by number through
 * CacheableObjectManager. The static block registers the factory that builds instances from
 * records. Calling getByNumber initializes the class first, so the factory is always registered
 * before the first lookup.
 */
package kd.isc.iscb.platform.core.env;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 集成云环境变量（ISC_ENV）的缓存对象：按编码取变量的值
 */
public class VariableCache implements ObjectSizeIgnored {
	private final Object value;

	private VariableCache(DynamicObject cfg) {
		this.value = cfg.get("value");
	}

	public Object getValue() {
		return value;
	}

	public static VariableCache getByNumber(String number) {
		return CacheableObjectManager.getByNumber(VariableCache.class, number);
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<VariableCache>() {
			@Override
			public String entityType() {
				return "isc_env_variable";
			}

			@Override
			public VariableCache create(DynamicObject cfg) {
				return new VariableCache(cfg);
			}

			@Override
			public Class<VariableCache> target() {
				return VariableCache.class;
			}
		});
	}
}
