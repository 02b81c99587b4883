package kd.isc.iscb.util.flow.trace;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Node;

/**
 * 调试模式：决定把流程的哪些位置作为可设断点、可跟踪的“行”。
 */
public enum LineCollector {
	/** 每个节点一行，节点就绪时经过 */
	NODE {
		@Override
		List<Line> collect(Flow flow) {
			List<Line> lines = new ArrayList<Line>();
			collect(flow.getRoot(), 0, lines, new Event[] { Event.ON_READY });
			return lines;
		}
	},
	/** 每个节点的每个事件一行 */
	EVENT {
		@Override
		List<Line> collect(Flow flow) {
			List<Line> lines = new ArrayList<Line>();
			collect(flow.getRoot(), 0, lines, Event.values());
			return lines;
		}
	};

	abstract List<Line> collect(Flow flow);

	static void collect(Node block, int depth, List<Line> lines, Event[] events) {
		for (Node node : block.getChildren()) {
			for (Event event : events) {
				lines.add(new Line(node.getId(), event, indent(depth) + node.getTitle() + " " + event.name()));
			}
			collect(node, depth + 1, lines, events);
		}
	}

	private static String indent(int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			sb.append("    ");
		}
		return sb.toString();
	}

	static final class Line {
		final String nodeId;
		final Event event;
		final String text;

		Line(String nodeId, Event event, String text) {
			this.nodeId = nodeId;
			this.event = event;
			this.text = text;
		}
	}
}
