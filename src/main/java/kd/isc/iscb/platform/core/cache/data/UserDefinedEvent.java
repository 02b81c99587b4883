/*
 * Caches user-defined event records (isc_user_defined_event). getSchema finds the wrapper by
 * number, and getCfg exposes the underlying record.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 自定义事件（isc_user_defined_event）缓存
 *
 */
public class UserDefinedEvent implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private UserDefinedEvent(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getCfg() {
		return cfg;
	}

	public static UserDefinedEvent getSchema(String number) {
		// Returns whatever the manager gives back, null included, with no existence check.
		return CacheableObjectManager.getByNumber(UserDefinedEvent.class, number);
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<UserDefinedEvent>() {

			@Override
			public String entityType() {
				return "isc_user_defined_event";
			}

			@Override
			public UserDefinedEvent create(DynamicObject cfg) {
				return new UserDefinedEvent(cfg);
			}

			@Override
			public Class<UserDefinedEvent> target() {
				return UserDefinedEvent.class;
			}
		});
	}
}
