/*
 * Derives the service type, cloud id and app id stored on a microservice record from the requested
 * type and the factory's fully qualified class name. The constructor first validates the name
 * through MserviceUtil and throws IllegalArgumentException with the checker's message if it fails,
 * then assigns the fields, which have no setters.
 */
package kd.isc.iscb.platform.core.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.mservice.check.CheckResult;
import kd.isc.iscb.platform.core.mservice.check.MserviceUtil;

public class ServiceTag {
	private String cloudId;
	private String appId;
	/**
	 * bos、biz、isv
	 */
	private String serviceType;

	public ServiceTag(String serviceType, String appId, String serviceFactoryName) {
		String[] splits = serviceFactoryName.split("\\.");
		setInfoByserviceType(serviceType, appId, serviceFactoryName, splits);
	}

	private void setInfoByserviceType(String serviceType, String appId, String serviceFactoryName, String[] splits) {
		CheckResult checkResult = MserviceUtil.checkFactory(serviceType, serviceFactoryName);
		if (checkResult.isValid()) {
			initCloudIdAndAppId(serviceType, appId, serviceFactoryName, splits);
		} else {
			throw new IllegalArgumentException(checkResult.getErrorMsg());
		}
	}

	private void initCloudIdAndAppId(String serviceType, String appId, String serviceFactoryName, String[] splits) {
		if (serviceType.equals("bos")) {
			this.serviceType = "bos";
			this.cloudId = "bos";
			this.appId = "bos";
		} else if (serviceType.equals("isc")) {
			// isc is stored as type biz with fixed cloud and app ids.
			this.serviceType = "biz";
			this.cloudId = "isc";
			this.appId = "iscb";
		} else if (serviceType.equals("biz")) {
			this.serviceType = "biz";
			// For biz, kd.s1.s2.servicehelper.ServiceFactory splits into five parts, giving cloud
			// id s1 and app id s2; BizChecker has already required at least five parts.
			this.cloudId = splits[1];
			this.appId = splits[2];
		} else if (serviceType.equals("isv")) {
			this.serviceType = "isv";
			// For isv, x.y.ServiceFactory yields cloud id x.y; the checker guarantees the suffix,
			// so indexOf does not return -1.
			this.cloudId = serviceFactoryName.substring(0, serviceFactoryName.indexOf(".ServiceFactory"));
			this.appId = appId;
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的微服务类型：%s", "ServiceTag_1", "isc-iscb-platform-core", new Object[0]), serviceType));
		}
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getCloudId() {
		return cloudId;
	}

	public String getAppId() {
		return appId;
	}
}
