package kd.isc.iscb.platform.core.connector.ischub.retriever;

/**
 * 事件源元数据检索器共用的常量
 */
public interface Const {
}
