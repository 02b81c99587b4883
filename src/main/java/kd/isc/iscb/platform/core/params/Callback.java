/*
 * Mutable bean naming a microservice to call back, plus three optional text parameters. Every
 * field has a getter and a setter, so callers can fill it piecemeal.
 */
package kd.isc.iscb.platform.core.params;

/**
 * 数据集成执行结束后回调的微服务，以及回传给它的附加参数；以JSON保存在执行实例的callback_info中
 */
public class Callback {
	/**
	 * Identifies the target together with appId, serviceName and methodName.
	 */
	private String cloudId;
	private String appId;
	private String serviceName;
	private String methodName;
	private String param1;
	private String param2;
	private String param3;

	/** 供JSON反序列化 */
	public Callback() {
	}

	/**
	 * param1 to param3 stay null until their setters are called.
	 */
	public Callback(String cloudId, String appId, String serviceName, String methodName) {
		this.cloudId = cloudId;
		this.appId = appId;
		this.serviceName = serviceName;
		this.methodName = methodName;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getParam3() {
		return param3;
	}

	public void setParam3(String param3) {
		this.param3 = param3;
	}
}
