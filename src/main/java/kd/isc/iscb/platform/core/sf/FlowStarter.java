/*
 * Declares a flow starter as a flow trigger that reports its Type. Each of the five types supplies
 * the default diagram text for a new flow.
 */
package kd.isc.iscb.platform.core.sf;

import kd.bos.dataentity.resource.ResManager;

public interface FlowStarter extends FlowTrigger {

	/**
	 * Each constant returns a JSON object in parentheses with count "2", a node "1" titled with
	 * the localized start text at y 130, a node "2" of type End titled with the localized end text
	 * at y 440, both 200 wide and 45 high, and an empty links map.
	 */
	public enum Type {

		MANUAL() {
			@Override
			public String defaultDiagram() {
				// Only the type of node "1" differs between constants; here it is ManualStarter.
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"" + String.format(ResManager.loadKDString("开始","FlowStarter_0", "isc-iscb-platform-core")) + "\",\"type\":\"ManualStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"" + String.format(ResManager.loadKDString("结束","FlowStarter_1", "isc-iscb-platform-core")) + "\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		TIMER() {
			@Override
			public String defaultDiagram() {
				// Node "1" has type TimerStarter.
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"" + String.format(ResManager.loadKDString("开始","FlowStarter_0", "isc-iscb-platform-core")) + "\",\"type\":\"TimerStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"" + String.format(ResManager.loadKDString("结束","FlowStarter_1", "isc-iscb-platform-core")) + "\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		EVENT() {
			@Override
			public String defaultDiagram() {
				// Node "1" has type EventStarter.
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"" + String.format(ResManager.loadKDString("开始","FlowStarter_0", "isc-iscb-platform-core")) + "\",\"type\":\"EventStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"" + String.format(ResManager.loadKDString("结束","FlowStarter_1", "isc-iscb-platform-core")) + "\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		MESSAGE() {
			@Override
			public String defaultDiagram() {
				// Node "1" has type MessageStarter.
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"" + String.format(ResManager.loadKDString("开始","FlowStarter_0", "isc-iscb-platform-core")) + "\",\"type\":\"MessageStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"" + String.format(ResManager.loadKDString("结束","FlowStarter_1", "isc-iscb-platform-core")) + "\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		},
		SUB_FLOW() {
			@Override
			public String defaultDiagram() {
				// Node "1" has type SubFlowStarter.
				return "({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"" + String.format(ResManager.loadKDString("开始","FlowStarter_0", "isc-iscb-platform-core")) + "\",\"type\":\"SubFlowStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"" + String.format(ResManager.loadKDString("结束","FlowStarter_1", "isc-iscb-platform-core")) + "\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})";
			}
		};

		/**
		 * Abstract, so every new constant must give its own diagram body.
		 */
		abstract public String defaultDiagram();
	}

	public Type getType();
}
