/*
 * Builds a node that raises user-defined events. At parse time it checks that the referenced
 * resource is a metadata schema whose full_name starts with the user-defined event prefix, and
 * strips that prefix to get the event source number. It then reads the event list and, if set,
 * compiles the data variable into an ExprGetter. At run time EventRaiserApplication evaluates that
 * getter once and raises each listed event through HubApiService with the same data.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ischub.HubApiService;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;

/**
 * 事件发布节点：以变量的值为数据，触发自定义事件源（集成对象 isc_user_defined_event/编码）的事件
 */
public class EventRaiserParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Resource resource = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(item.get(DATA_SCHEMA)), node.getTitle());
		if (!(resource instanceof MetaSchemaResource)) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）引用的资源不是集成对象！", "EventRaiserParser_0",
					"isc-iscb-platform-core"), node.getTitle()));
		}
		DynamicObject meta = resource.getDynamicObject();
		String fullName = meta.getString("full_name");
		// Rejects a null full_name or one without the prefix before the substring call, so the
		// prefix is always present when it is cut off.
		if (fullName == null || !fullName.startsWith(ISC_USER_DEFINED_EVENT_PREFIX)) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）引用的集成对象不是自定义事件源！", "EventRaiserParser_1",
					"isc-iscb-platform-core"), node.getTitle()));
		}
		String eventNumber = fullName.substring(ISC_USER_DEFINED_EVENT_PREFIX.length());
		List<String> events = getEvents(node, item);
		String var = D.s(item.get(VARIABLES_VALUE));
		// With no variable configured, data stays null and events are raised with null data.
		ExprGetter data = var == null ? null : ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var);
		node.biz(new EventRaiserApplication(eventNumber, events, data));
	}

	private List<String> getEvents(NodeBuilder node, Map<String, Object> item) {
		String s = D.s(item.get(BILLEVENTS));
		if (s == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）没有选择要触发的事件！", "EventRaiserParser_2",
					"isc-iscb-platform-core"), node.getTitle()));
		}
		List<String> events = new ArrayList<String>();
		// Two formats are accepted: a JSON array such as ["a","b"], or comma-separated text such
		// as "a, b", which trims to [a, b].
		if (s.startsWith("[")) {
			for (Object e : (List<?>) Json.toObject(s)) {
				events.add(D.s(e));
			}
		} else {
			for (String e : s.split(",")) {
				events.add(e.trim());
			}
		}
		return events;
	}

	private static class EventRaiserApplication implements Application {
		private final String eventNumber;
		private final List<String> events;
		private final ExprGetter data;

		EventRaiserApplication(String eventNumber, List<String> events, ExprGetter data) {
			this.eventNumber = eventNumber;
			this.events = events;
			this.data = data;
		}

		/**
		 * Nothing to compile, because the expression was already parsed in parse.
		 */
		@Override
		public void compile(VariableScope scope) {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void invoke(Execution e) {
			// Evaluated once per invocation before any event is raised, so every event receives
			// the same map.
			Object value = data == null ? null : data.get(e);
			// Null passes this check. Any non-Map value fails the node before a single event is
			// raised.
			if (value != null && !(value instanceof Map)) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）的事件数据必须是结构（Map）。", "EventRaiserParser_3",
						"isc-iscb-platform-core"), e.getDefine().getTitle()));
			}
			for (String event : events) {
				HubApiService.raiseEvent(eventNumber, event, (Map<String, Object>) value);
			}
		}
	}
}
