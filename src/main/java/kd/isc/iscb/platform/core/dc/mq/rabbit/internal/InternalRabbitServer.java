/*
 * Publishes messages to the platform's built-in message queue through MQFactory and does not
 * support listening. The config record is only held and exposed, and its primary key serves as the
 * server id. Each publish call opens its own publisher and closes it again, so no connection state
 * is kept between calls.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit.internal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;

public class InternalRabbitServer implements MessageQueueServer{
	private final DynamicObject cfg;
	
	public InternalRabbitServer(DynamicObject cfg){
		this.cfg = cfg;
	}
	
	@Override
	public DynamicObject getConfig() {
		return this.cfg;
	}

	@Override
	public long getId() {
		return D.l(this.cfg.getPkValue());
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		// Every attach attempt fails, so nothing is ever registered, and detachListeners has
		// nothing to release.
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("集成云不支持监听内部消息队列（%s）！",
				"InternalRabbitServer_1", "isc-iscb-platform-core", new Object[0]), topic));
	}

	@Override
	public synchronized void detachListeners() {
		
	}
	
	@Override
	public void publish(String topic, PublishedMessage msg) {
		MessagePublisher pub = null;
		try{
			// The topic is split at the first dot only: "app.orders.x" gives queue region "app"
			// and name "orders.x". A topic with no dot makes s[1] throw inside the try, so the
			// message is still marked failed.
			String[] s = topic.split("\\.", 2);
			pub = MQFactory.get().createSimplePublisher(s[0], s[1]);
			pub.publish(msg.getData());
			msg.setSuccess();
		}catch(Throwable ex){
			msg.setFailed(ex);
			// After marking the message failed, the exception is rethrown so the caller also sees
			// the failure.
			throw ex;
		} finally{
			// pub is still null when createSimplePublisher itself threw, so there is nothing to
			// close.
			if(pub != null)
				pub.close();
		}
	}
}
