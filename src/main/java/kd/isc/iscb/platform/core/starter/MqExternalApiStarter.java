/*
 * Consumes MQ messages that request an external API call. onMessage sets aside non-map payloads
 * and passes maps to startService inside an MQ trace named after the class. start looks up the
 * external API by the number under the type's key and invokes it with the message's params and
 * caller. A connection pool exists only for the duration of that call.
 */
package kd.isc.iscb.platform.core.starter;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * MQ消息执行外部API
 */
public class MqExternalApiStarter extends AbstractMqStarter implements MessageConsumer {
    @Override
    public void onMessage(final Object message, final String messageId, boolean resend, final MessageAcker ack) {
        // A non-map payload is acked at once and only logged, so no log row is written for it.
        if (!(message instanceof Map)) {
            ack.ack(messageId);
            LOGGER.warn("MQ启动集成的参数不是map格式，消息体：" + message);
            return;
        }
        TraceStack.traceMQ(getClass().getSimpleName(), new TraceTask() {
            @Override
            public void run() {
                startService(messageId, (Map<String, Object>) message, ack);
            }
        });
    }

    @Override
    public Object start(Map<String, Object> message) {
        StarterType type = getStarterType();
        String number = D.s(message.get(type.getNumberKey()));
        Object params = message.get("params");
        String caller = D.s(message.get("caller"));
        ExternalApiMeta schema = ExternalApiMeta.getByNumber(number);
        // An unknown number fails here, before any pool is created, and is saved as state F by
        // startService.
        Assert.notNull(schema, String.format(ResManager.loadKDString("未找到编码为%s的外部API。",
                "MqExternalApiStarter_3", "isc-iscb-platform-core", new Object[0]), number));
        DataSourceResource.createConnectionPool();
        try {
            return IscApicUtil.invoke(schema, (Map<String, Object>) params, caller);
        } finally {
            DataSourceResource.disposeConnectionPool();
        }
    }

    @Override
    public StarterType getStarterType() {
        return StarterType.INVOKE_EXTERNAL_API;
    }
}
