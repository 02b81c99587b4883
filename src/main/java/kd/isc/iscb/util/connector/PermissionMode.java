/*
 * Names the authorization mode for remote business operations; getType maps a trimmed,
 * case-insensitive name to a constant and returns null when none matches.
 */
package kd.isc.iscb.util.connector;

/**
 * 部署到远程系统（EAS、另一个苍穹）时的业务授权模式
 */
public enum PermissionMode {
	/** 按集成用户（管理员）的权限执行业务操作 */
	ADMIN,
	/** 按代理用户（方案中指定的用户）的权限执行业务操作 */
	PROXY_USER;

	/**
	 * 按名称（忽略大小写）查找，找不到时返回 null
	 */
	public static PermissionMode getType(String type) {
		if (type == null) {
			return null;
		}
		String s = type.trim();
		for (PermissionMode mode : values()) {
			if (mode.name().equalsIgnoreCase(s)) {
				return mode;
			}
		}
		return null;
	}
}
