/*
 * Two-call contract that each trigger implements to switch itself on and off.
 */
package kd.isc.iscb.platform.core.sf;

/**
 * 流程触发器：流程发布（启用）时启用，禁用时停用，如启动节点的事件绑定、定时计划，等待节点的事件监听等
 */
public interface FlowTrigger {

	void enable();

	void disable();
}
