/*
 * Caches service flow records (isc_service_flow) and looks up the released version fresh on each
 * call. get by id throws when the flow is absent, while getByNumber and getSchema return null. The
 * factory in the static block lets CacheableObjectManager wrap loaded records.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 服务流程（isc_service_flow）缓存
 *
 */
public class ServiceFlow implements ObjectSizeIgnored {
	private DynamicObject cfg;

	private ServiceFlow(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getFlow() {
		return cfg;
	}

	/** 最近发布的流程版本ID，未发布时为0；发布后即可生效，故不缓存 */
	public long getReleasedFlowId() {
		// Asks ServiceFlowParser each time using the cached record's id, so a newly released
		// version is seen without refreshing this cache.
		return ServiceFlowParser.findReleasedFlowId(cfg.getLong("id"));
	}

	public static DynamicObject get(long id) {
		ServiceFlow flow = CacheableObjectManager.get(ServiceFlow.class, id);
		if (flow == null || flow.cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("ID为（%s）的服务流程未找到记录。",
					"ServiceFlow_1", "isc-iscb-platform-core", new Object[0]), id));
		}
		return flow.cfg;
	}

	public static DynamicObject getByNumber(String number) {
		// Passes on the null from getSchema when no flow has that number.
		ServiceFlow flow = getSchema(number);
		return flow == null ? null : flow.cfg;
	}

	public static ServiceFlow getSchema(String number) {
		return CacheableObjectManager.getByNumber(ServiceFlow.class, number);
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ServiceFlow>() {

			@Override
			public String entityType() {
				return "isc_service_flow";
			}

			@Override
			public ServiceFlow create(DynamicObject cfg) {
				return new ServiceFlow(cfg);
			}

			@Override
			public Class<ServiceFlow> target() {
				return ServiceFlow.class;
			}
		});
	}
}
