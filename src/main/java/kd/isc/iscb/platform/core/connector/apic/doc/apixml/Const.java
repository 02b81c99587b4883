package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

/**
 * API 文档（Word、PDF）中用到的常量
 */
public interface Const {
}
