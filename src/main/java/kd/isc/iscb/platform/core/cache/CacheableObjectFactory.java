/*
 * Contract each cached wrapper type registers with the cache manager, so that records of the named
 * entity can be loaded and wrapped in it.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 可缓存对象的工厂：说明对象来自哪个实体，以及如何由动态对象创建
 */
public interface CacheableObjectFactory<T extends ObjectSizeIgnored> {

	/** 动态对象的实体编码 */
	String entityType();

	/** 由动态对象创建可缓存对象 */
	T create(DynamicObject cfg);

	/** 可缓存对象的类型 */
	Class<T> target();

	/** 加载动态对象时选择的字段，返回null表示加载全部字段 */
	default String getDynamicObjectSelector() {
		return null;
	}
}
