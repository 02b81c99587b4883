package kd.isc.iscb.util.flow.core;

/**
 * 流程元素（节点、流程根）上可挂接监听器的事件。
 */
public enum Event {
	/** 活动实例创建（令牌到达节点） */
	ON_CREATED,
	/** 活动实例就绪（汇聚完成，即将执行业务） */
	ON_READY,
	/** 节点业务（应用）已启动并成功返回 */
	ON_APP_STARTED,
	/** 节点业务已完成（含等待回调、子流程、块内节点） */
	ON_APP_COMPLETED,
	/** 活动实例完成；在流程根上即流程结束 */
	ON_COMPLETED,
	/** 活动实例失败挂起；在流程根上即流程失败 */
	ON_SUSPENED,
	/** 活动实例被撤销；在流程根上即流程撤销 */
	ON_TERMINATED
}
