/*
 * Wraps a value conversion rule's configuration object so the shared cache manager can hold it,
 * and looks rules up by id or by number.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class ValueConversionRuleConfig implements ObjectSizeIgnored {
	private DynamicObject cfg;

	static {
		// Calling getById or getByNumber first initializes the class, so this factory for entity
		// type isc_value_conver_rule is already registered before the cache manager is asked.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ValueConversionRuleConfig>() {
			@Override
			public String entityType() {
				return "isc_value_conver_rule";
			}

			@Override
			public ValueConversionRuleConfig create(DynamicObject cfg) {
				return new ValueConversionRuleConfig(cfg);
			}

			@Override
			public Class<ValueConversionRuleConfig> target() {
				return ValueConversionRuleConfig.class;
			}
		});
	}

	private ValueConversionRuleConfig(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject getById(Long id) {
		ValueConversionRuleConfig v = CacheableObjectManager.get(ValueConversionRuleConfig.class, id);
		return v.cfg;
	}

	public static DynamicObject getByNumber(String number) {
		ValueConversionRuleConfig v = CacheableObjectManager.getByNumber(ValueConversionRuleConfig.class, number);
		// A number that is not found raises an error naming that number instead of returning null.
		if (v != null) {
			return v.cfg;
		}
		throw new IscBizException(String.format(
				ResManager.loadKDString("没有找到编码为（%s）的值转换规则。", "ValueConversionRuleConfig_2", "isc-iscb-platform-core",
						new Object[0]),
				number));
	}
}
