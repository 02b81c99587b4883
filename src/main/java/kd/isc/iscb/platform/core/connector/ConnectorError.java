/*
 * Declares the connector error catalogue as constants of types E, C and X. Each constant wraps a
 * MultiLangEnumBridge that carries a Chinese message template, its resource key and the module
 * name, and each is tied to ConnectorError.class. Positional placeholders such as %1$s take
 * arguments in order, usually a display name, a number, and then a reason or host. The constants
 * group connection failures, licence checks, transaction errors, message queue and SAP call
 * errors, and topic subscription state.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.err.ResourceBundle;

public interface ConnectorError extends ResourceBundle {

	/**
	 * Placeholders are the system name, its number and the failure reason.
	 */
	E CONNECTION_FAILURE = new E(new MultiLangEnumBridge("系统“%1$s（%2$s）”连接失败，原因：%3$s", "ConnectorError_17", "isc-iscb-platform-core"), ConnectorError.class);
	/**
	 * The licence constants cover system connections and message queue servers, and the mismatch
	 * constant compares the stored connection with the one cached for the licence, each given as
	 * name, number and host.
	 */
	C SYS_LICENSE_NOT_READY = new C(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”没有许可，请及时续期或者购买许可。", "ConnectorError_18", "isc-iscb-platform-core"), ConnectorError.class);
	C CONNECTION_TYPE_NOT_MATCHED = new C(new MultiLangEnumBridge("连接信息不一致，其中：数据库中登记的连接信息是“%1$s（%2$s）@%3$s”，而许可缓存中的连接信息是“%4$s（%5$s）@%6$s”。", "ConnectorError_19", "isc-iscb-platform-core"), ConnectorError.class);
	C MQ_LICENSE_NOT_READY = new C(new MultiLangEnumBridge("消息队列服务器“%1$s（%2$s）”没有许可，请及时续期或者购买许可。", "ConnectorError_20", "isc-iscb-platform-core"), ConnectorError.class);

	/**
	 * The transaction constants take only the connection name and number, with no reason slot.
	 */
	E TRANSACTION_NOT_SUPPORTED = new E(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”不支持事务。", "ConnectorError_21", "isc-iscb-platform-core"), ConnectorError.class);
	E TRANSACTION_ROLLBACK_ERROR = new E(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”的事务回滚失败。", "ConnectorError_22", "isc-iscb-platform-core"), ConnectorError.class);
	E TRANSACTION_COMMIT_ERROR = new E(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”的事务提交失败。", "ConnectorError_23", "isc-iscb-platform-core"), ConnectorError.class);

	/**
	 * Each broker-specific constant takes the server name, its number and the reason, while the
	 * two MQ constants below take only a single reason.
	 */
	E KAFKA_CONNECT_ERROR = new E(new MultiLangEnumBridge("KAFKA服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_24", "isc-iscb-platform-core"), ConnectorError.class);
	E RABBIT_CONNECT_ERROR = new E(new MultiLangEnumBridge("RabbitMQ服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_25", "isc-iscb-platform-core"), ConnectorError.class);
	E ROCKET_CONNECT_ERROR = new E(new MultiLangEnumBridge("RocketMQ服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_26", "isc-iscb-platform-core"), ConnectorError.class);
	E MQS_CONNECT_ERROR = new E(new MultiLangEnumBridge("MQS服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_27", "isc-iscb-platform-core"), ConnectorError.class);
	X MQ_ATTACH_LISTENER_FAILURE = new X(new MultiLangEnumBridge("MQ主题监听失败，原因是：%s。", "ConnectorError_28", "isc-iscb-platform-core"), ConnectorError.class);
	X MQ_PUBLISH_MESSAGE_FAILURE = new X(new MultiLangEnumBridge("MQ消息发送失败，原因是：%s。", "ConnectorError_29", "isc-iscb-platform-core"), ConnectorError.class);

	/**
	 * Placeholders are the function name, the target after the @ and the reason.
	 */
	E SAP_FUNCTION_ERROR = new E(new MultiLangEnumBridge("SAP函数（%1$s@%2$s）调用失败，原因是：%3$s。", "ConnectorError_30", "isc-iscb-platform-core"), ConnectorError.class);

	/**
	 * Takes only the topic; the text asks operators to check whether an external system changed
	 * the topic state directly in the database, and if so to restore it or restart the server.
	 */
	C TOPIC_SUBSCRIBED = new C(new MultiLangEnumBridge("MQ主题（%s）已订阅。建议：请检查数据库中主题状态是否被外部系统直接更新，如是则应予以恢复或重启服务器。", "ConnectorError_15", "isc-iscb-platform-core"), ConnectorError.class);
    E ACTIVE_CONNECT_ERROR = new E(new MultiLangEnumBridge("ActiveMQ服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_16", "isc-iscb-platform-core"), ConnectorError.class);

}
