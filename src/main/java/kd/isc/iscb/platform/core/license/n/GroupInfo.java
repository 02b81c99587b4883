/*
 * Holds the connections of one business system or MQ group within an account and assigns each
 * connection a license state as it is added. Connections must be added in the order licenses
 * should be granted. Each paid addition may deduct a license from the tenant until the category's
 * per-group budget is reached. The per-state counters and the lookup methods read the resulting
 * map.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 业务系统/MQ连接
 */
public class GroupInfo {

	private GroupCategory category;
	private AccountInfo account;
	/**
	 * Keyed by connection id; insertion order is kept, so iteration follows the order in which
	 * connections were added.
	 */
	private Map<Long, ConnectionInfo> connections;
	private int usedLicenseCount;
	/**
	 * Serial of the last license deducted for this group, -1 until one is; connections beyond the
	 * budget reuse it.
	 */
	private int lastLicenseSN;

	public GroupInfo(AccountInfo account, GroupCategory category) {
		lastLicenseSN = -1;
		connections = new LinkedHashMap<Long, ConnectionInfo>();
		this.category = category;
		this.account = account;
		usedLicenseCount = 0;
	}

	public GroupCategory getCategory() {
		return category;
	}

	public AccountInfo getAccount() {
		return account;
	}

	public int getUsedLicenseCount() {
		return usedLicenseCount;
	}

	public int getFreeConnectionCount() {
		ConnectionState target = ConnectionState.free;
		return count(target);
	}

	public int getWithoutLicenseConnectionCount() {
		ConnectionState target = ConnectionState.no;
		return count(target);
	}

	public int getWithLicenseConnectionCount() {
		ConnectionState target = ConnectionState.yes;
		return count(target);
	}

	public int getConnectionCount() {
		return connections.size();
	}

	private int count(ConnectionState target) {
		int count = 0;
		for (ConnectionInfo cn : connections.values()) {
			if (cn.getState() == target) {
				count++;
			}
		}
		return count;
	}

	void addConnection(long id, String type, String number, String name, Date createTime) {
		ConnectionState state = calcState(type, createTime);
		// Only licensed connections carry a serial; free and unlicensed ones get 0.
		int licenseSN = state == ConnectionState.yes ? lastLicenseSN : 0;
		ConnectionInfo cn = new ConnectionInfo(id, type, number, name, state, createTime, licenseSN, this);
		connections.put(id, cn);
	}

	public Map<Long, ConnectionInfo> getConnections() {
		return Collections.unmodifiableMap(connections);
	}

	private ConnectionState calcState(String type, Date createTime) {
		// Free types are checked first and never consume a license; a connection without a create
		// time stays unlicensed without deducting.
		if (category.isFree(type)) {
			return ConnectionState.free;
		}

		if (createTime == null) {
			return ConnectionState.no;
		}

		if (deductLicense()) {
			return ConnectionState.yes;
		} else {
			return ConnectionState.no;
		}
	}

	private boolean deductLicense() {
		// Under budget, a license is taken from the tenant, and a negative serial means none are
		// left. Once the budget is used up, the connection still counts as licensed under
		// lastLicenseSN: with a budget of 1, the first paid connection deducts, say, serial 5, and
		// every later one in the group is yes with serial 5.
		if (usedLicenseCount < category.maxLicenseBudgetCount(this)) {
			int sn = account.getTenant().deductLicense();
			if (sn < 0) {
				return false;
			}
			lastLicenseSN = sn;
			usedLicenseCount++;
			return true;
		} else {
			return true;
		}
	}

	public ConnectionInfo getSystemConnection(long connectionId) {
		// MQ groups answer only getMqConnection and other groups only getSystemConnection; the
		// wrong lookup returns null.
		if (category.isMQ()) {
			return null;
		}
		return connections.get(connectionId);
	}

	public ConnectionInfo getMqConnection(long connectionId) {
		if (category.isMQ()) {
			return connections.get(connectionId);
		}
		return null;
	}

}
