/*
 * Holds one account's connection license groups, keyed by category, and links them to their
 * tenant. getOrCreateGroup builds groups lazily in insertion order. The two lookup methods scan
 * those groups in that order and return the first connection found, or null.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 账套下按类别分组的连接许可信息
 */
public class AccountInfo {

	private final TenantInfo tenant;
	private final String accountId;
	private final String accountName;
	/**
	 * LinkedHashMap, so iteration and lookups follow the order in which categories were first
	 * created.
	 */
	private final Map<GroupCategory, GroupInfo> groups = new LinkedHashMap<GroupCategory, GroupInfo>();

	AccountInfo(TenantInfo tenant, String accountId, String accountName) {
		this.tenant = tenant;
		this.accountId = accountId;
		this.accountName = accountName;
	}

	public TenantInfo getTenant() {
		return tenant;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public Map<GroupCategory, GroupInfo> getGroups() {
		// Read-only view; groups are added only through getOrCreateGroup.
		return Collections.unmodifiableMap(groups);
	}

	GroupInfo getOrCreateGroup(String connectionType, boolean isMQ) {
		// The category depends on the connection type, the MQ flag and this account's id; repeated
		// calls with the same inputs return the same group.
		GroupCategory category = GroupCategory.getCategory(connectionType, isMQ, accountId);
		GroupInfo group = groups.get(category);
		if (group == null) {
			group = new GroupInfo(this, category);
			groups.put(category, group);
		}
		return group;
	}

	public ConnectionInfo getSystemConnection(long connectionId) {
		for (GroupInfo group : groups.values()) {
			ConnectionInfo cn = group.getSystemConnection(connectionId);
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}

	public ConnectionInfo getMqConnection(long connectionId) {
		for (GroupInfo group : groups.values()) {
			ConnectionInfo cn = group.getMqConnection(connectionId);
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}
}
