/*
 * Caches data copy trigger records through CacheableObjectManager and returns the underlying
 * record by id, number or filter. The static block registers its factory when the class loads.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 数据复制方案缓存
 *
 */
public class DataCopyTrigger implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private DataCopyTrigger(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(DataCopyTrigger.class, id).cfg;
	}

	/**
	 * A missing number is an error here, raised as IscBizException, whereas getByFilter returns
	 * null when nothing matches.
	 */
	public static DynamicObject getByNumber(String number) {
		DataCopyTrigger trigger = CacheableObjectManager.getByNumber(DataCopyTrigger.class, number);
		if (trigger == null) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("编码为（%s）的启动方案未找到记录。", "DataCopyTrigger_2", "isc-iscb-platform-core", new Object[0]), number));
		}
		return trigger.cfg;
	}

	/**
	 * A filter that matches more than one record makes the manager throw IllegalArgumentException.
	 */
	public static DynamicObject getByFilter(QFilter filter) {
		DataCopyTrigger trigger = CacheableObjectManager.getByFilter(DataCopyTrigger.class, filter);
		return trigger == null ? null : trigger.cfg;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCopyTrigger>() {

			@Override
			public String entityType() {
				return "isc_data_copy_trigger";
			}

			@Override
			public DataCopyTrigger create(DynamicObject cfg) {
				return new DataCopyTrigger(cfg);
			}

			@Override
			public Class<DataCopyTrigger> target() {
				return DataCopyTrigger.class;
			}
		});
	}
}
