/*
 * Caches integration scheme records of entity isc_data_copy. The static block registers a factory
 * so that CacheableObjectManager can wrap each loaded record. The static lookups return the
 * wrapped DynamicObject. Class initialization runs the registration before either lookup reaches
 * the manager.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 集成方案缓存
 *
 */
public class DataCopySchema implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private DataCopySchema(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject get(long id) {
		// Lookup by id throws IscBizException naming the id when there is no wrapper or the
		// wrapper holds no record.
		DataCopySchema schema = CacheableObjectManager.get(DataCopySchema.class, id);
		if (schema == null || schema.cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("ID为（%s）的集成方案未找到记录。",
					"DataCopySchema_1", "isc-iscb-platform-core", new Object[0]), id));
		}
		return schema.cfg;
	}

	public static DynamicObject getByNumber(String number) {
		// Unlike the id lookup, only a missing wrapper throws. A wrapper whose record is null
		// returns null.
		DataCopySchema schema = CacheableObjectManager.getByNumber(DataCopySchema.class, number);
		if (schema == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码为（%s）的集成方案未找到记录。",
					"DataCopySchema_2", "isc-iscb-platform-core", new Object[0]), number));
		}
		return schema.cfg;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCopySchema>() {

			@Override
			public String entityType() {
				return "isc_data_copy";
			}

			@Override
			public DataCopySchema create(DynamicObject cfg) {
				return new DataCopySchema(cfg);
			}

			@Override
			public Class<DataCopySchema> target() {
				return DataCopySchema.class;
			}
		});
	}
}
