/*
 * Caches data comparison scheme configurations (isc_data_comp) through CacheableObjectManager. The
 * static block registers a factory that wraps each loaded DynamicObject in a DataCompSchema, and
 * get(long) asks the manager for the cached wrapper by id and returns its cfg.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 数据对比方案（isc_data_comp）的缓存对象
 */
public class DataCompSchema implements ObjectSizeIgnored {
	private DynamicObject cfg;

	static {
		// Runs during class initialization, which Java completes before the static get can run, so
		// the factory is registered before any lookup for this class.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCompSchema>() {
			@Override
			public String entityType() {
				return "isc_data_comp";
			}

			@Override
			public DataCompSchema create(DynamicObject cfg) {
				return new DataCompSchema(cfg);
			}

			@Override
			public Class<DataCompSchema> target() {
				return DataCompSchema.class;
			}
		});
	}

	private DataCompSchema(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(DataCompSchema.class, id).cfg;
	}
}
