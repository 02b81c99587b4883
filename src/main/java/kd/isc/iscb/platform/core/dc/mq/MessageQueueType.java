/*
 * Names the known queue types and builds a server by looking up the factory registered under the
 * config's type in FactoryManager.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;

public final class MessageQueueType {
	public static final String InternalRabbit = "InternalRabbit";
	public static final String ExternalKafka = "ExternalKafka";
	public static final String ExternalRabbit = "ExternalRabbit";
	public static final String ExternalRocket = "ExternalRocket";
	public static final String ExternalMqs = "ExternalMqs";
	public static final String ExternalActive = "ExternalActive";
	public static final String ExternalMsmq = "ExternalMsmq";
	
	/**
	 * The type is read with D.s and used as the FactoryManager key. Only a
	 * MessageQueueServerFactory can create the server. Any other registered object leads to an
	 * IllegalArgumentException naming the type and the object's class.
	 */
	public static MessageQueueServer create(DynamicObject cfg) {
		String type =  D.s(cfg.get("type"));
		Object factory = FactoryManager.get(type);
		if(factory instanceof MessageQueueServerFactory) {
			return ((MessageQueueServerFactory) factory).create(cfg);
		}
		
		String text = String.format(
				ResManager.loadKDString("类型（%1$s）关联的工厂类（%2$s）没有实现接口（MessageQueueServerFactory）！", "MessageQueueType_3", "isc-iscb-platform-core"),
				type, factory.getClass().getName());
		throw new IllegalArgumentException(text);
	}
}
