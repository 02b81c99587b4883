/*
 * Keeps one process-local memory cache of wrapper objects built from platform entity records,
 * found by id, number or query filter. Each wrapper class registers a factory that names its
 * entity type and builds the wrapper from a loaded record, and every lookup finds that factory
 * through the target class. On a miss the matching record id is queried, a wrapper already cached
 * under that id's key is reused, and otherwise the record is loaded and handed to the factory. The
 * result is stored under the lookup key, with a shared placeholder standing for "no record".
 */
package kd.isc.iscb.platform.core.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 动态对象对象管理器
 * 
 * <li>使用动态对象实体编码以及一个key查找唯一的动态对象；
 * <li>优先从缓存中查找，如果找到了则返回并不再查找下一级缓存；
 * <li>如果没有找到则从动态对象中查找，创建一个对象之后加入缓存；不管是否找到都会存入缓存；
 * <li>查找动态对象时，如果没有查找到则返回null，如果查找到多个则抛出异常；
 *
 */
public class CacheableObjectManager {

	/**
	 * Factories keyed by wrapper class; getFactory throws IllegalArgumentException for a class
	 * with no entry.
	 */
	private static final ReadLockFreeMap<Class, CacheableObjectFactory> factories = new ReadLockFreeMap<Class, CacheableObjectFactory>();
	private static final LocalMemoryCache cache;
	/**
	 * Placeholder stored when a lookup found no record, so a later cache.get returns it instead of
	 * null and the query is not repeated; the public lookups turn it back into null before
	 * returning.
	 */
	private static final Object NULL = new ObjectSizeIgnored() {
	};

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(8192);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISCC", "bd", info);
	}

	public static <T extends ObjectSizeIgnored> T get(Class<T> target, Long id) {
		return get(target, "id", id);
	}

	public static <T extends ObjectSizeIgnored> T getByNumber(Class<T> target, String number) {
		return get(target, "number", number);
	}

	public static <T extends ObjectSizeIgnored> T getByFilter(Class<T> target, QFilter filter) {
		String key = generateCacheKey(filter, target);
		// The key embeds the filter's string form, so filters with equal text share one entry.
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			Object id = find(factory.entityType(), filter);
			obj = id == null ? null : regetFromCacheOrCreate(target, id, factory);
			putInCache(obj, filter, target);
		}
		return obj == NULL ? null : obj;
	}

	public static <T extends ObjectSizeIgnored> List<T> getAllByFilter(Class<T> target, QFilter filter) {
		// The "L:" prefix keeps list entries apart from single-object entries built from the same
		// filter and class; an empty result is cached as an empty list, not as the placeholder.
		String key = "L:" + generateCacheKey(filter, target);
		List<T> obj = (List<T>) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			obj = new ArrayList<T>(list.length);
			for (DynamicObject o : list) {
				// Each element reuses a wrapper cached under its id key when one is present, else
				// loads and builds a new one.
				obj.add(regetFromCacheOrCreate(target, o.get("id"), factory));
			}
			cache.put(key, obj);
		}
		return obj;
	}

	public static <T extends ObjectSizeIgnored> T findOne(Class<T> target, QFilter filter) {
		String key = generateCacheKey(filter, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			// Unlike getByFilter, several matches are not an error here: the first loaded id is
			// used.
			if (list.length > 0) {
				obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
			}
			putInCache(obj, filter, target);
		}
		return obj == NULL ? null : obj;
	}

	public static <T extends ObjectSizeIgnored> boolean cacheContains(Class<T> target, Long id) {
		// Checks the id key only, so a placeholder cached for a missing id still counts as
		// present.
		String key = generateCacheKey(id, target);
		return cache.contains(key);
	}

	/**
	 * The id path loads the record directly, while any other field first resolves a single id.
	 * Example: getByNumber(DataSource.class, "DS01") reads key "DS01:<hash>@<account>", and on a
	 * miss queries number = DS01 and caches the wrapper or the placeholder under that key.
	 */
	private static <T extends ObjectSizeIgnored> T get(Class<T> target, String field, Object value) {
		String key = generateCacheKey(value, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			obj = createObject(target, field, value);
			putInCache(obj, value, target);
		}
		return obj == NULL ? null : obj;
	}

	private static <T extends ObjectSizeIgnored> T createObject(Class<T> target, String field, Object value) {
		CacheableObjectFactory<T> factory = getFactory(target);
		if ("id".equals(field)) {
			return createById(factory, value);
		} else {
			Object id = find(factory.entityType(), field, value);
			return id == null ? null : regetFromCacheOrCreate(target, id, factory);
		}
	}

	private static <T extends ObjectSizeIgnored> T createById(CacheableObjectFactory<T> factory, Object id) {
		String selector = factory.getDynamicObjectSelector();
		DynamicObject cfg;
		// Without a selector the whole record is loaded, with one only the selected fields.
		if (selector == null) {
			cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType());
		} else {
			cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType(), selector);
		}
		return factory.create(cfg);
	}

	private static <T extends ObjectSizeIgnored> T regetFromCacheOrCreate(Class<T> target, Object id,
			CacheableObjectFactory<T> factory) {
		String key = generateCacheKey(id, target);
		T obj = (T) cache.get(key);
		// A placeholder under the id key is not reused here; the record is loaded again.
		if (obj != null && obj != NULL) {
			return obj;
		} else {
			return createById(factory, id);
		}
	}

	private static <T extends ObjectSizeIgnored> CacheableObjectFactory<T> getFactory(Class<T> target) {
		CacheableObjectFactory<T> factory = factories.get(target);
		if (factory == null) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("目标对象（%s）的工厂对象未注册。", "CacheableObjectManager_6",
							"isc-iscb-platform-core", new Object[0]),
					target.getName()));
		}
		return factory;
	}

	private static Object find(String entity, String field, Object value) {
		QFilter filter = new QFilter(field, "=", value);
		return find(entity, filter);
	}

	private static Object find(String entity, QFilter filter) {
		DynamicObject[] list = BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter });
		// Only the id column is loaded: zero matches give null, one gives its id, and more throw
		// with the filter and entity in the message.
		switch (list.length) {
		case 0:
			return null;
		case 1:
			return list[0].get("id");
		default:
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("通过条件（%1$s）获取到多个类型为（%2$s）的动态对象！",
							"CacheableObjectManager_7", "isc-iscb-platform-core", new Object[0]),
					filter, entity));
		}
	}

	// 未找到的结果以 NULL 占位对象存入缓存，避免重复查找
	private static void putInCache(Object obj, Object value, Class<?> target) {
		String key = generateCacheKey(value, target);
		if (obj != null) {
			cache.put(key, obj);
		} else {
			cache.put(key, NULL);
		}
	}

	// 缓存键按账套号隔离
	private static String generateCacheKey(Object value, Class<?> target) {
		// identityHashCode separates target classes and the account id separates tenants. Example:
		// value 42, a class whose identity hash is 123 and account 9 give "42:123@9".
		return value + ":" + System.identityHashCode(target) + "@" + RequestContext.get().getAccountId();
	}

	/**
	 * 手动清除整个缓存，可用于ORM操作时同时更新其他缓存；
	 */
	public static void clearCache() {
		cache.clear();
	}

	public static <T extends ObjectSizeIgnored> void registerFactory(CacheableObjectFactory<T> factory) {
		Class<T> target = factory.target();
		// Wrapper classes call this from their static initializers; it throws
		// IllegalArgumentException unless putIfAbsent returns this same factory instance.
		if (factories.putIfAbsent(target, factory) != factory) {
			throw new IllegalArgumentException(String
					.format(ResManager.loadKDString("目标对象（%s）的工厂对象已注册。", "CacheableObjectManager_8",
							"isc-iscb-platform-core", new Object[0]), target.getName()));
		}
	}

	private static void innerClear() {
		factories.clear();
	}
}
