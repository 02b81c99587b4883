/*
 * Builds and adjusts platform request contexts. New contexts get a fresh trace id, the given
 * account and tenant, a fixed client label and Chinese as the language. The two-argument form
 * fills in user id "1" named administrator. The other helpers compare against the current context,
 * install a proxy-user context for message-queue work, issue ids and read tenant-scoped
 * properties.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.lang.Lang;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.trace.util.TraceIdUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class ContextUtil {

	public static RequestContext createRequestContext(String account, String tenant) {
		String userId = "1";
		String userName = "administrator";
		return createRequestContext(account, tenant, userId, userName);
	}
	
	public static RequestContext createRequestContext(String account, String tenant, String userId, String userName) {
		RequestContext rc = RequestContext.create(false);
		String traceId = TraceIdUtil.createTraceIdString();
		rc.setTraceId(traceId);
		rc.setAccountId(account);
		rc.setTenantId(tenant);
		// The tenant string serves as both tenant id and tenant code.
		rc.setTenantCode(tenant);
		rc.setClient(ResManager.loadKDString("集成云", "ContextUtil_0", "isc-iscb-platform-core"));
		rc.setUserId(userId);
		rc.setUserName(userName);
		rc.setLang(Lang.zh_CN);
		return rc;
	}
	
	public static boolean isCurrentContext(String account, String tenant) {
		RequestContext ctx = RequestContext.get();
		// Both account and tenant must match the current thread's context.
		return ctx.getAccountId().equals(account) && ctx.getTenantId().equals(tenant);
	}
	
	public static RequestContext restoreAndGetContext(RequestContext current, String proxy_user) {
		RequestContext new_rc = null;
		// A null or empty proxy user returns null and installs nothing; otherwise the proxy
		// context is built from current and installed before it is returned.
		if (!StringUtil.isEmpty(proxy_user)) {
			new_rc = ProxyUserUtil.createRequestContext(current, proxy_user);
			RequestContextCreator.restoreForMQ(new_rc);
		}
		return new_rc;
	}

	public static long newId() {
		return IDService.get().genLongId();
	}

	/**
	 * 获取当前租户配置.
	 */
	public static String getTenantProperty(String key) {
		// The tenant comes from the current request context, so one must already be set.
		String tenantId = RequestContext.get().getTenantId();
		return SystemPropertyUtils.getProptyByTenant(key, tenantId);
	}
}
