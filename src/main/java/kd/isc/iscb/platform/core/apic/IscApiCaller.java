/*
 * Caches API caller records by id and number. A factory is registered with CacheableObjectManager
 * at class load so callers can be looked up either way.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * API调用者（isc_apic_caller），API授权时按调用者标识（编码）查找
 */
public class IscApiCaller implements ObjectSizeIgnored {
	private final long id;
	private final String number;

	static {
		// Runs at class load, which always comes before any static get, so lookups find the
		// factory.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<IscApiCaller>() {
			@Override
			public String entityType() {
				return "isc_apic_caller";
			}

			@Override
			public IscApiCaller create(DynamicObject cfg) {
				// A null record gives null.
				return cfg == null ? null : new IscApiCaller(cfg);
			}

			@Override
			public Class<IscApiCaller> target() {
				return IscApiCaller.class;
			}
		});
	}

	private IscApiCaller(DynamicObject cfg) {
		// Only the id and number are kept; the record itself is not held.
		this.id = cfg.getLong("id");
		this.number = cfg.getString("number");
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public static IscApiCaller get(String number) {
		// A null number returns null without a cache lookup.
		if (number == null) {
			return null;
		}
		return CacheableObjectManager.getByNumber(IscApiCaller.class, number);
	}

	public static IscApiCaller get(long id) {
		return CacheableObjectManager.get(IscApiCaller.class, id);
	}
}
