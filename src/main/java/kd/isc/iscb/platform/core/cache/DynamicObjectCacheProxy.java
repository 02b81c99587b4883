/*
 * Looks up entity records through the platform's own cached loading helpers, not through the local
 * cache of CacheableObjectManager.
 */
package kd.isc.iscb.platform.core.cache;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动态对象缓存代理
 * 
 * <li>使用动态对象实体编码以及查询条件查找唯一的动态对象；
 * <li>查找动态对象时，如果没有查找到则返回null，如果查找到多个则抛出异常；
 *
 */
public class DynamicObjectCacheProxy {

	public static DynamicObject getById(Object id, String entity) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
	}

	public static DynamicObject getByNumber(String entity, String number) {
		QFilter filter = new QFilter("number", "=", number);
		return getByFilter(entity, filter);
	}

	public static DynamicObject getByFilter(String entity, QFilter... filter) {
		Map<?, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entity, filter);
		// All given filters go to loadFromCache together. No match returns null, one match returns
		// that record, and more than one throws IllegalArgumentException naming every filter and
		// the entity.
		switch (map.size()) {
		case 0:
			return null;
		case 1:
			return map.values().iterator().next();
		default:
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("通过条件（%1$s）获取到多个类型为（%2$s）的动态对象！", "DynamicObjectCacheProxy_3", "isc-iscb-platform-core", new Object[0]),
					Arrays.toString(filter), entity));
		}
	}
}
