/*
 * Defines what a message-queue backend offers: its config record and id, attaching and detaching
 * topic listeners, and publishing. The custom-parameter overloads throw
 * UnsupportedOperationException unless an implementation overrides them, and callers choose them
 * only when custom_config is non-empty. getContext lets an implementation pick a request context
 * per incoming message, and by default it returns the given context unchanged.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public interface MessageQueueServer {
	public DynamicObject getConfig();
	
	public long getId();
	
	public void detachListeners();
	
	public void attachListener(String topic, MessageReceiver receiver);
	
	default public void attachListener(String topic, MessageReceiver receiver, String customParam) {
		final String tips = ResManager.loadKDString(
                "MQ不支持配置自定义参数", "MessageQueueServer_0", "isc-iscb-platform-core");
		throw new UnsupportedOperationException(tips);
	}
	
	public void publish(String topic, PublishedMessage msg);
	
	default public void publish(String topic, PublishedMessage msg, String customParam) {
		final String tips = ResManager.loadKDString(
				"MQ不支持配置自定义参数", "MessageQueueServer_0", "isc-iscb-platform-core");
		throw new UnsupportedOperationException(tips);
	}
	
	default public RequestContext getContext(RequestContext ctx, String message) {
		return ctx;
	}
}
