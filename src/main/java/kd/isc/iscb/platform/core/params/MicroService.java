package kd.isc.iscb.platform.core.params;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;

public class MicroService {

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public MicroService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
		initCloudId(cloudId);
		this.appId = appId;
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.params = params;
	}

	private void initCloudId(String cloudId) {
		Assert.notNull(cloudId, ResManager.loadKDString("微服务的cloudId不能为空!", "MicroService_0", "isc-iscb-platform-core"));
		int index = cloudId.lastIndexOf("@isv");
		if (index > 0) {
			is_isv = true;
			this.cloudId = cloudId.substring(0, index);
		} else {
			this.cloudId = cloudId;
		}
	}

	/**
	 * Defaults the cloud id to "bos".
	 */
	public MicroService(String appId, String serviceName, String methodName, Object[] params) {
		this("bos", appId, serviceName, methodName, params);
	}

	private boolean is_isv;

	public boolean isIsv() {
		return is_isv;
	}
	private String cloudId;

	public String getCloudId() {
		return this.cloudId;
	}
	private String appId;

	public String getAppId() {
		return this.appId;
	}
	private String serviceName;

	public String getServiceName() {
		return this.serviceName;
	}
	private String methodName;

	public String getMethodName() {
		return this.methodName;
	}
	private Object[] params;

	public Object[] getParams() {
		return this.params;
	}
	/**
	 * Only set through setProxyUser, so it stays null until that is called.
	 */
	private String proxyUser;

	public String getProxyUser() {
		return this.proxyUser;
	}

	public String getServiceURL() {
		return "xapi://" + this.cloudId + '.' + this.appId + '.' + this.serviceName + '.' + this.methodName;
	}

	/**
	 * Leaves out params and proxyUser.
	 */
	public String toString() {
		return new StringBuilder().append("Service{cloudId='")
				.append(this.cloudId)
				.append('\'')
				.append(", appId='")
				.append(this.appId)
				.append('\'')
				.append(", serviceName='")
				.append(this.serviceName)
				.append('\'')
				.append(", methodName='")
				.append(this.methodName)
				.append('\'')
				.append('}')
				.toString();
	}
}
