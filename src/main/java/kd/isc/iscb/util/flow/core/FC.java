/*
 * Creates FlowBuilder instances through one shared factory object that has no state of its own.
 */
package kd.isc.iscb.util.flow.core;

/**
 * 流程定义工厂入口。
 */
public final class FC {

	/**
	 * FC has no fields, so one shared instance serves every caller.
	 */
	private static final FC FACTORY = new FC();

	private FC() {
	}

	public static FC getFactory() {
		return FACTORY;
	}

	/**
	 * 开始构建一个流程定义，构建完毕调用 FlowBuilder.end() 得到 Flow。
	 */
	public FlowBuilder newInstance(String id, String title, int version, String category, boolean isSubFlow) {
		return new FlowBuilder(id, title, version, category, isSubFlow);
	}
}
