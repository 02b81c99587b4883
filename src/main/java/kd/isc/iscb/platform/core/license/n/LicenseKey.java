/*
 * Value key built from the tenant id and account id of a RequestContext. equals and hashCode cover
 * both fields, so it can serve as a hash map key.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Objects;

import kd.bos.context.RequestContext;

/**
 * 许可缓存的键：租户 + 账套
 */
public final class LicenseKey {

	private final String tenantId;
	private final String accountId;

	public LicenseKey(RequestContext ctx) {
		this.tenantId = ctx.getTenantId();
		this.accountId = ctx.getAccountId();
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LicenseKey)) {
			return false;
		}
		LicenseKey other = (LicenseKey) obj;
		// Objects.equals lets either id be null; two nulls compare equal.
		return Objects.equals(tenantId, other.tenantId) && Objects.equals(accountId, other.accountId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, accountId);
	}

	@Override
	public String toString() {
		// For example, tenant t1 and account a1 give "t1/a1".
		return tenantId + "/" + accountId;
	}
}
