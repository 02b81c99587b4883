/*
 * Rule whose conversion is done by an instance of the class named in the config's java_class
 * field. The constructor reads the name, loads the class through ReflectionUtil, and checks that
 * it implements ValueConversionRule. It then calls the class's three-argument constructor with the
 * same config and connections. cast and both cache flags delegate to that instance, while config
 * and connection getters answer from this wrapper.
 */
package kd.isc.iscb.platform.core.vc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * Java规则：由配置的Java类（java_class）完成转换。
 * 该类实现 ValueConversionRule（可继承 AbstractValueConversionRule），
 * 并提供构造方法 (DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar)。
 */
class JavaRule extends AbstractValueConversionRule {

	private final ValueConversionRule impl;

	JavaRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		String className = D.s(cfg.get("java_class"));
		// A missing class name is reported as a NullPointerException whose localised message
		// carries the rule number.
		if (className == null) {
			throw new NullPointerException(String.format(ResManager.loadKDString("Java规则（%s）没有配置实现类。", "JavaRule_1",
					"isc-iscb-platform-core", new Object[0]), cfg.get("number")));
		}
		this.impl = create(className, cfg, src, tar);
	}

	private static ValueConversionRule create(String className, DynamicObject cfg, ConnectionWrapper src,
			ConnectionWrapper tar) {
		Class<?> cls = ReflectionUtil.getClass(className);
		// The interface check runs before any constructor lookup, so a wrong class fails with a
		// message naming the rule, the class and the required interface.
		if (!ValueConversionRule.class.isAssignableFrom(cls)) {
			throw new IscBizException(String.format(ResManager.loadKDString("Java规则（%1$s）的实现类（%2$s）没有实现接口 %3$s。",
					"JavaRule_2", "isc-iscb-platform-core", new Object[0]), cfg.get("number"), className,
					ValueConversionRule.class.getName()));
		}
		try {
			// getDeclaredConstructor finds only a constructor declared on the class itself with
			// exactly these parameter types; an inherited constructor or different types lead to
			// the creation-failed message below.
			Constructor<?> c = cls.getDeclaredConstructor(DynamicObject.class, ConnectionWrapper.class,
					ConnectionWrapper.class);
			// Allows a non-public constructor to be called.
			c.setAccessible(true);
			return (ValueConversionRule) c.newInstance(cfg, src, tar);
		} catch (InvocationTargetException e) {
			// An exception thrown inside the implementation's constructor arrives wrapped, so its
			// cause, not the wrapper, is handed to D.e and the result thrown.
			throw D.e(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("Java规则（%1$s）的实现类（%2$s）创建失败。",
					"JavaRule_3", "isc-iscb-platform-core", new Object[0]), cfg.get("number"), className), e);
		}
	}

	@Override
	public Object cast(String param) {
		return impl.cast(param);
	}

	@Override
	public boolean useDbCache() {
		return impl.useDbCache();
	}

	@Override
	public boolean useRedisCache() {
		return impl.useRedisCache();
	}
}
