/*
 * Each service type carries the message key that holds its service number; both types read it from
 * api_number.
 */
package kd.isc.iscb.platform.core.starter;

/**
 * MQ消息启动的服务类型，numberKey 为消息中服务编码的键
 */
public enum StarterType {
	/** 执行自定义API */
	INVOKE_SCRIPT_API("api_number"),
	/** 执行外部系统API */
	INVOKE_EXTERNAL_API("api_number");

	private final String numberKey;

	StarterType(String numberKey) {
		this.numberKey = numberKey;
	}

	public String getNumberKey() {
		return numberKey;
	}
}
