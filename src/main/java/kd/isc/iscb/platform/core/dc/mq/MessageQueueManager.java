/*
 * Caches message queue server instances per account and server ID, building each from its
 * isc_mq_server record the first time it is asked for. get reads the map without locking. Only a
 * miss goes through the synchronized create, which looks again before building, so concurrent
 * first calls create one instance.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 消息服务器（isc_mq_server）的实例管理：按账套和ID缓存，首次使用时按配置创建。
 */
public final class MessageQueueManager {

	private static final String ENTITY_ISC_MQ_SERVER = "isc_mq_server";

	private static final Map<String, MessageQueueServer> servers = new ReadLockFreeMap<String, MessageQueueServer>();

	private MessageQueueManager() {
	}

	public static MessageQueueServer get(long id) {
		String key = key(id);
		MessageQueueServer server = servers.get(key);
		if (server != null) {
			return server;
		}
		return create(key, id);
	}

	private static synchronized MessageQueueServer create(String key, long id) {
		// This second lookup under the lock is needed because another thread may have created the
		// server since get missed.
		MessageQueueServer server = servers.get(key);
		if (server == null) {
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_MQ_SERVER, new QFilter[] { new QFilter("id", "=", id) });
			if (cfg == null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("消息服务器（%s）不存在！", "MessageQueueManager_0", "isc-iscb-platform-core"), id));
			}
			server = MessageQueueType.create(cfg);
			servers.put(key, server);
		}
		return server;
	}

	private static String key(long id) {
		// Keys join the current account with the ID; account A and ID 5 give "A/5", so the same ID
		// in two accounts gets separate servers. A current RequestContext is required.
		return RequestContext.get().getAccountId() + "/" + id;
	}
}
