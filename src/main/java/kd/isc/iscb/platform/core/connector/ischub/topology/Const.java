package kd.isc.iscb.platform.core.connector.ischub.topology;

/**
 * 集成拓扑图共用的常量
 */
public interface Const {
}
