/*
 * Immutable license record for one business-system or MQ connection, linked back to its group.
 * isValid reaches through group, account and tenant to decide whether a licensed connection may
 * still be used.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Date;

/**
 * 一个业务系统/MQ连接的许可信息
 */
public class ConnectionInfo {

	private final long id;
	private final String type;
	private final String number;
	private final String name;
	private final ConnectionState state;
	private final Date createTime;
	private final int licenseSN;
	/**
	 * Back-reference that isValid uses to reach the tenant.
	 */
	private final GroupInfo group;

	ConnectionInfo(long id, String type, String number, String name, ConnectionState state, Date createTime, int licenseSN,
			GroupInfo group) {
		this.id = id;
		this.type = type;
		this.number = number;
		this.name = name;
		this.state = state;
		this.createTime = createTime;
		this.licenseSN = licenseSN;
		this.group = group;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public ConnectionState getState() {
		return state;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public int getLicenseSN() {
		return licenseSN;
	}

	public GroupInfo getGroup() {
		return group;
	}

	/**
	 * 免许可的连接始终可用；占用许可的连接在租户许可未过期（含宽限期）时可用；许可不足的连接不可用。
	 */
	public boolean isValid() {
		switch (state) {
		case free:
			return true;
		case yes:
			// Validity follows the tenant's license check, so the same connection becomes invalid
			// when that check fails.
			return group.getAccount().getTenant().isLicenseValid();
		// Covers no, the only other state.
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return number + "(" + type + "): " + state;
	}
}
