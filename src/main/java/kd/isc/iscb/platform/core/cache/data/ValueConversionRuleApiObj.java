/*
 * Caches value conversion rule API records (isc_apic_by_vc). Unlike the number-keyed caches here,
 * records are found by any QFilter handed through to CacheableObjectManager.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 值转换规则API（isc_apic_by_vc）缓存
 *
 */
public class ValueConversionRuleApiObj implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private ValueConversionRuleApiObj(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject getByFilter(QFilter filter) {
		ValueConversionRuleApiObj api = CacheableObjectManager.getByFilter(ValueConversionRuleApiObj.class, filter);
		// Null when no record matches the filter.
		return api == null ? null : api.cfg;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ValueConversionRuleApiObj>() {

			@Override
			public String entityType() {
				return "isc_apic_by_vc";
			}

			@Override
			public ValueConversionRuleApiObj create(DynamicObject cfg) {
				return new ValueConversionRuleApiObj(cfg);
			}

			@Override
			public Class<ValueConversionRuleApiObj> target() {
				return ValueConversionRuleApiObj.class;
			}
		});
	}
}
