/*
 * Registers, in its static initializer, the factory that lets CacheableObjectManager build
 * ScriptFunction instances from isc_custom_function records. It then looks functions up by id.
 * Calling getFunction initializes the class first, so registration precedes the first lookup.
 */
package kd.isc.iscb.platform.core.fn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 自定义函数的缓存管理
 */
public class ScriptFunctionManager {

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ScriptFunction>() {
			@Override
			public String entityType() {
				return "isc_custom_function";
			}

			@Override
			public ScriptFunction create(DynamicObject cfg) {
				// Returns null for a null record instead of failing in the constructor.
				return cfg == null ? null : new ScriptFunction(cfg);
			}

			@Override
			public Class<ScriptFunction> target() {
				return ScriptFunction.class;
			}
		});
	}

	public static ScriptFunction getFunction(long id) {
		ScriptFunction fn = CacheableObjectManager.get(ScriptFunction.class, id);
		// A missing function becomes a business exception naming the id, so callers never receive
		// null.
		if (fn == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("ID为%s的自定义函数不存在。",
					"ScriptFunctionManager_0", "isc-iscb-platform-core", new Object[0]), id));
		}
		return fn;
	}
}
