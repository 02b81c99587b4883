/*
 * Loads classes by name and creates instances through reflection. It tries the thread context
 * class loader first and falls back to the loader of this class. It also gathers every interface
 * implemented anywhere in an object's class hierarchy, in discovery order.
 */
package kd.isc.iscb.util.misc;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 反射工具：按类名加载类、创建实例。类先从线程上下文类加载器中找，找不到再用本库的类加载器。
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	public static Class<?> getClass(String className) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				// The class is initialized when it is found. A miss is swallowed so that the
				// second lookup can run.
				return Class.forName(className, true, loader);
			} catch (ClassNotFoundException e) {
				// 再用本库的类加载器找
			}
		}
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Only a miss in both loaders is reported, wrapped together with the class name.
			throw new IscBizException("类“" + className + "”不存在。", e);
		}
	}

	/** 用无参构造方法创建类的实例 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(String className) {
		Class<?> cls = getClass(className);
		try {
			// Needs a no-argument constructor reachable by reflection. Any reflective failure,
			// including an exception thrown by the constructor, is passed to D.e, and its result
			// is thrown.
			return (T) cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw D.e(e);
		}
	}

	/** 对象的类及其所有父类实现的全部接口 */
	public static Class<?>[] getInterfaces(Object obj) {
		// The LinkedHashSet keeps discovery order, with the object's own class first, and drops
		// interfaces that several classes in the hierarchy share.
		Set<Class<?>> set = new LinkedHashSet<Class<?>>();
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			collect(c.getInterfaces(), set);
		}
		return set.toArray(new Class<?>[set.size()]);
	}

	private static void collect(Class<?>[] interfaces, Set<Class<?>> set) {
		for (Class<?> i : interfaces) {
			// Recursing only into newly added interfaces pulls in super-interfaces without walking
			// a branch twice.
			if (set.add(i)) {
				collect(i.getInterfaces(), set);
			}
		}
	}
}
