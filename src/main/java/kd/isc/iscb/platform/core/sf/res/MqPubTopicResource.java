/*
 * Exposes a message publishing topic as a script function that publishes one value per call. The
 * topic schema is looked up by this resource's id on every call. The message goes to the schema's
 * server and config under the current request user's name.
 */
package kd.isc.iscb.platform.core.sf.res;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.NativeFunction;

public class MqPubTopicResource extends Resource {
    public MqPubTopicResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        return new NativeFunction() {
            @Override
            public Object call(ScriptContext ctx, Object[] args) {
                // Exactly one argument, the data to publish, is accepted.
                if (args.length != 1) {
                    throw new IllegalArgumentException(
                            ResManager.loadKDString("消息发布主题函数只允许一个参数：需要发布的数据。", "MqPubTopicResource_0", "isc-iscb-platform-core", new Object[0]));
                }
                PublishTopicSchema pubTopic = PublishTopicSchema.get(getId());
                String s;
                // Maps and Lists are serialized to JSON text with fastjson; any other value is
                // sent as its toString(), so a string is published as is.
                if (args[0] instanceof Map || args[0] instanceof List) {
                    s = JSON.toJSONString(args[0]);
                } else {
                    s = args[0].toString();
                }
                return MQUtil.publish(s, pubTopic.getServer(), pubTopic.getConfig(), RequestContext.get().getUserName());
            }

            @Override
            public String name() {
                return MqPubTopicResource.this.name();
            }
        };
    }
}
