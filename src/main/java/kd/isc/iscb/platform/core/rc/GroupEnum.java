package kd.isc.iscb.platform.core.rc;

/**
 * 检测项分组
 */
public enum GroupEnum {
    /** 连接配置 */
    CONNECTION,
    /** 数据集成 */
    DATACOPY,
    /** API */
    APIC,
    /** 消息队列 */
    MESSAGE,
    /** 服务流程 */
    SERVICEFLOW,
    /** 其他（许可、应用参数） */
    OTHER
}
