package kd.isc.iscb.platform.core.license;

/**
 * Stored by name in fstate. Only NORMAL counts as valid.
 */
public enum IscWhiteListState {
	 
	/**
	 * 没有问题，正常
	 */
	NORMAL,
	
	/**
	 * 无效的签名
	 */
	INVALID,
	
	/**
	 * 资源没有部署
	 */
	UNDEPLOYED,
	
	/**
	 * 资源被篡改
	 */
	CORRUPT,
	
	/**
	 * 没有业务许可
	 */
	WITHOUT_BIZ_LIC

}
