/*
 * Caches records of entity isc_apic_by_meta_schema. The static block registers a factory with
 * CacheableObjectManager when the class is first initialized, so lookups can build wrappers around
 * the loaded records.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 集成对象API（isc_apic_by_meta_schema）缓存
 *
 */
public class MetaDataSchemaApi implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private MetaDataSchemaApi(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject getByNumber(String number) {
		MetaDataSchemaApi api = CacheableObjectManager.getByNumber(MetaDataSchemaApi.class, number);
		// Returns null rather than throwing when no record has that number, so callers must check
		// the result.
		return api == null ? null : api.cfg;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<MetaDataSchemaApi>() {

			@Override
			public String entityType() {
				return "isc_apic_by_meta_schema";
			}

			@Override
			public MetaDataSchemaApi create(DynamicObject cfg) {
				return new MetaDataSchemaApi(cfg);
			}

			@Override
			public Class<MetaDataSchemaApi> target() {
				return MetaDataSchemaApi.class;
			}
		});
	}
}
