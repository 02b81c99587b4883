/*
 * Answers license questions for resources and connections from the cached tenant license data.
 * Resource checks try counted resource licenses first and then fall back to a signed whitelist
 * entry. Connection checks look up the current account's MQ or system connection in the cached
 * tenant. On a miss they force one tenant reload, and fail with an exception if the connection is
 * still absent. refreshCache reloads locally and broadcasts so other nodes reload too.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.license.n.TenantSnapshot;
import kd.isc.iscb.util.dt.D;

public class IscLicenseUtil {

	/**
	 * Consults only the whitelist entry for this entity name and id, not counted resource
	 * licenses, and hands the loaded object to the item's check; no entry means no license.
	 */
	public static boolean resHasLicense(DynamicObject res) {
		String type = res.getDataEntityType().getName();
		long id = D.l(res.get("id"));
		IscWhiteListItem item = IscWhiteListItem.get(type, id);
		if (item == null) {
			return false;
		}
		return item.isValid(res);
	}

	/**
	 * A counted resource license decides first; the whitelist entry is checked only when none
	 * covers this type and id.
	 */
	public static boolean resHasLicense(String type, long id) {
		if(IscResourceLicenseUtil.hasLicense(type, id)) {
			return true;
		}
		IscWhiteListItem item = IscWhiteListItem.get(type, id);
		if (item == null) {
			return false;
		}
		return item.isValid();
	}

	public static boolean mqHasLicense(long connectionId) {
		RequestContext current = RequestContext.get();
		TenantInfo tenant = LicenseCache.getTenant();
		String accountId = current.getAccountId();
		AccountInfo account = tenant.getAccount(accountId);
		// A missing account and a missing connection both lead to one forced reload, which throws
		// rather than return null, so cn is never null below.
		ConnectionInfo cn = account == null ? null : account.getMqConnection(connectionId);
		if (cn == null) {
			cn = refreshLicense(connectionId, accountId, true);
		}
		return cn.isValid();
	}

	public static boolean hasLicense(long connectionId) {
		return hasLicense(connectionId, null, null, null);
	}
	public static boolean hasLicense(long connectionId, String name, String number, String type) {
		RequestContext current = RequestContext.get();
		TenantInfo tenant = LicenseCache.getTenant();
		String accountId = current.getAccountId();
		AccountInfo account = tenant.getAccount(accountId);
		ConnectionInfo cn = account == null ? null : account.getSystemConnection(connectionId);
		if (cn == null) {
			cn = refreshLicense(connectionId, accountId, false);
		}
		// When type is given, the connection's type and number must both match; e.g. expected
		// X/001 against cached X/002 throws. With type null, name and number are ignored.
		if (type != null && (!cn.getType().equals(type) || !cn.getNumber().equals(number))) {
			throw ConnectorError.CONNECTION_TYPE_NOT_MATCHED.create(name, number, type, cn.getName(), cn.getNumber(), cn.getType());
		}
		return cn.isValid();
	}

	/**
	 * Reloads the tenant via refreshTenant2 and looks the connection up again in the MQ or system
	 * set; a still missing account or connection raises IllegalArgumentException.
	 */
	private static ConnectionInfo refreshLicense(long connectionId, String accountId, boolean isMQ) {
		TenantInfo tenant = LicenseCache.refreshTenant2();
		AccountInfo account = tenant.getAccount(accountId);
		if (account == null) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("当前账套下没有找到任何连接的配置信息！", "IscLicenseUtil_0", "isc-iscb-platform-core"));
		}
		ConnectionInfo cn = isMQ ? account.getMqConnection(connectionId) : account.getSystemConnection(connectionId);
		if (cn == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("当前账套下没有找到连接(%s )的配置信息！",
					"IscLicenseUtil_3", "isc-iscb-platform-core"), connectionId));
		}
		return cn;
	}

	public static boolean hasUnusedLicenseCount() {
		// Zero or a negative unused count gives false.
		return LicenseCache.getTenant().getUnusedLicenseCount() > 0;
	}
	
	public static TenantInfo getTenantLicenseInfo() {
		return LicenseCache.getTenant();
	}

	public static void refreshCache() {
		// The local reload runs first, then other iscb nodes get refreshTenantForMQ with this
		// request's tenant and account ids.
		LicenseCache.refreshTenant();
		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageWithApp("iscb", LicenseCache.class.getName(), "refreshTenantForMQ",
				new String[]{ctx.getTenantId(), ctx.getAccountId()});
	}

	public static void printTenantLicenseInfo() {
		TenantSnapshot.getInstance().printSnapshot();
	}

}
