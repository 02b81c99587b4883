/*
 * Validates an MQ publish node and registers a MessagePublisherApplication for it. parse checks,
 * in order, that the publish object and topic are set, and that the topic alias resolves to an
 * enabled MqPubTopicResource whose id matches the id stored on the node. It then checks that the
 * object's integration-object id resolves to a schema and that the object variable is visible from
 * the node. Any failure throws with the node title; otherwise the resource, variable name, schema,
 * batch size and field rows are handed to the application.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MqPubTopicResource;
import kd.isc.iscb.platform.core.sf.runtime.n.MessagePublisherApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class MessagePublisherParser implements NodeParser {

	private static final String PUB_TOPIC = "pub_topic";
	private static final String META_DATA = "meta_data";
	private static final String FIELDS_ENTRY = "entryentity_field";
	private static final String TITLE = "title";
	private static final String BATCH_SIZE ="batch_size";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		String title = D.s(item.get(TITLE));
		// Presence is checked on the raw item before the casts below, so a missing entry gives a
		// message rather than a null map.
		if (item.get(META_DATA) == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("MQ发布节点［%s］的发布对象为必填项。", "MessagePublisherParser_14", "isc-iscb-platform-core", new Object[0]), title));
		}
		if (item.get(PUB_TOPIC) == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("MQ发布节点［%s］的发布主题为必填项。", "MessagePublisherParser_15", "isc-iscb-platform-core", new Object[0]), title));
		}
		Map<String, Object> metaData = (Map<String, Object>) item.get(META_DATA);
		Map<String, Object> pubTopic = (Map<String, Object>) item.get(PUB_TOPIC);
		// The var entry of pub_topic is a resource alias resolved through the flow's resources.
		Resource topicRes = ServiceFlowParser.getResource(flowBuilder, D.s(pubTopic.get("var")), node.getTitle());
		// instanceof is also false for a null resource, so an unknown alias gets this
		// wrong-category message.
		if(!(topicRes instanceof MqPubTopicResource)) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］资源类别不正确，应为发布主题!", "MessagePublisherParser_16", "isc-iscb-platform-core", new Object[0]), title));
		}
		DynamicObject topic = topicRes.getDynamicObject();
		if (topic == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］发布主题不存在!", "MessagePublisherParser_17", "isc-iscb-platform-core", new Object[0]), title));
		}
		// A disabled topic blocks the node at parse time.
		boolean enable = topic.getBoolean("enable");
		if(!enable) {
		    throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］发布主题未启用!", "MessagePublisherParser_18", "isc-iscb-platform-core", new Object[0]), title));
        }
		validateObject(title, pubTopic, topic, topic.get("name"), topic.get("id"), pubTopic.get("name"), pubTopic.get("id"));
		// No range check is made on the batch size here.
		int batchSize = D.i(item.get(BATCH_SIZE));
		// May be null; the rows are passed on without checks.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) item.get(FIELDS_ENTRY);
		String var = D.s(metaData.get("var"));
		// The object's id entry, not its var, selects the integration-object schema.
		DynamicObject metaschema = MetaDataSchema.get(D.l(metaData.get("id")));
		if (metaschema == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］发布变量关联的集成对象不存在，请检查该集成对象是否存在", "MessagePublisherParser_19", "isc-iscb-platform-core", new Object[0]), title));
		}

		//判断入参变量是否存在
		checkVariables(node, var, title);

		// Resolved again by the same alias as topicRes, and this instance is the one passed to the
		// application.
		Resource res = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(pubTopic.get("var")), node.getTitle());
		Application app = new MessagePublisherApplication(res, var, metaschema, batchSize, fields);
		node.biz(app);
	}

	/**
	 * Compares the id of the resolved topic with the id stored in the node's pub_topic map, so a
	 * node holding 100 against a resource with 200 fails. Unlike the other checks it throws
	 * IllegalArgumentException, with both names and ids in the text.
	 */
	private void validateObject(String title, Map<String, Object> pubTopic, DynamicObject topic, Object topicName, Object topicId, Object pubName, Object pubId) {
		long resTopicId = D.l(topic.get("id"));
		long nodeTopicId = D.l(pubTopic.get("id"));
		if(resTopicId != nodeTopicId) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("请检查［%s］节点的设置，是否流程属性更改了资源但此节点未相应调整。", "MessagePublisherParser_20", "isc-iscb-platform-core", new Object[0]), title)
					+String.format(ResManager.loadKDString("节点当前引用的资源是[%1$s（%2$s）]，而流程引入的资源是[%3$s（%4$s）]", "MessagePublisherParser_21", "isc-iscb-platform-core", new Object[0]), topicName, topicId, pubName, pubId));
		}
	}

	/**
	 * Looks the variable up through the node; a missing one throws with the node title and
	 * variable name.
	 */
	private void checkVariables(NodeBuilder node, String varName, String title) {

		//判定发布对象变量是否存在
		VariableBuilder srcVariable = node.getVariable(varName);
		if (Objects.isNull(srcVariable)) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,发布对象变量(%2$s)不存在", "MessagePublisherParser_23", "isc-iscb-platform-core", new Object[0]), title, varName));
		}

	}

}
