/*
 * Builds and caches per-tenant license usage computed from every database link and MQ server
 * record. Each entry is keyed by a LicenseKey made from the current request context and built by
 * createTenant. createTenant loads both record kinds, sorts them by create time and feeds them
 * through account, group and connection objects, so the oldest connections are offered licenses
 * first. getTenant builds lazily, while the refresh methods rebuild and replace the entry, either
 * directly or on a light task.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

public class LicenseCache {

	private static final String ACCOUNT_NUMBER = "accountNumber";
	private static final String DATABASE_TYPE = "database_type";
	private static final String ACCOUNT_ID = "accountId";
	private static final String ACCOUNT_NAME = "accountName";
	private static final String IS_MQ = "isMQ";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String ID_CREATETIME_TYPE_NUMBER_NAME = "id,createtime,type,number,name";
	private static final String ID_CREATETIME_DATABASE_TYPE_NUMBER_NAME = "id,createtime,database_type,number,name";
	private static final String CREATE_TIME = "createtime";
	/**
	 * Keyed by the request context's LicenseKey, so each key gets its own TenantInfo.
	 */
	private static final Map<LicenseKey, TenantInfo> tenants = new ReadLockFreeMap<LicenseKey, TenantInfo>();

	public static TenantInfo getTenant() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		TenantInfo tenant = tenants.get(key);
		// Built on first access with forceRefresh true and reused until a refresh or clear
		// replaces it.
		if (tenant == null) {
			tenant = createTenant(true);
			tenants.put(key, tenant);
		}
		return tenant;
	}

	public static TenantInfo refreshTenant() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		// Always rebuilds and overwrites the entry for the current context, forcing the license
		// task refresh.
		TenantInfo tenant = createTenant(true);
		tenants.put(key, tenant);
		return tenant;
	}

	public static TenantInfo refreshTenant2() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		// Same as refreshTenant, except that it passes false to LicenseTask.getTask.
		TenantInfo tenant = createTenant(false);
		tenants.put(key, tenant);
		return tenant;
	}

	public static void asyncRefreshTenant() {
		LightTaskManager.submit(new LightTask() {
			// Each submission gets a fresh random id, so repeated calls become separate tasks.
			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				refreshTenant2();
			}
		});
	}

	public static void refreshTenantForMQ(String tenant, String account) {
		// The request context for the given tenant and account is restored first, because
		// refreshTenant2 keys the cache and loads data through RequestContext.get().
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		RequestContextCreator.restoreForMQ(ctx);

		asyncRefreshTenant();
	}

	public static void clear() {
		tenants.clear();
	}

	private static TenantInfo createTenant(boolean forceRefresh) {
		List<Map<String, Object>> list = loadAllConnections();
		TenantInfo tenant = new TenantInfo(LicenseTask.getTask(forceRefresh));
		// Records arrive sorted by create time, so addConnection sees them oldest first and
		// license deduction follows that order.
		for (Map<?, ?> item : list) {
			String accountId = (String) item.get(ACCOUNT_ID);
			String accountName = (String) item.get(ACCOUNT_NAME);
			AccountInfo c = tenant.getOrCreateAccount(accountId, accountName);

			boolean isMQ = (Boolean) item.get(IS_MQ);
			String type = (String) item.get(TYPE);
			GroupInfo group = c.getOrCreateGroup(type, isMQ);

			long id = (Long) item.get(ID);
			String number = (String) item.get(NUMBER);
			String name = (String) item.get(NAME);
			Date createTime = D.t(item.get(CREATE_TIME));
			group.addConnection(id, type, number, name, createTime);
		}
		return tenant;
	}

	private static List<Map<String, Object>> loadAllConnections() {
		List<Map<String, Object>> list = loadConnections();
		// Sorts by ascending create time; List.sort is stable, so records with equal times keep
		// their load order, database links before MQ servers.
		list.sort(new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				long a = D.l(o1.get(CREATE_TIME));
				long b = D.l(o2.get(CREATE_TIME));
				return Long.compare(a, b);
			}
		});
		return list;
	}

	private static List<Map<String, Object>> loadConnections() {
		RequestContext ctx = RequestContext.get();
		// Every loaded record is attributed to the account of the current context.
		Account c = AccountUtils.getAccountById(ctx.getAccountId());

		// A null filter loads all rows of each entity, with only the listed fields.
		DynamicObject[] isc_database_links = BusinessDataServiceHelper.load("isc_database_link",
				ID_CREATETIME_DATABASE_TYPE_NUMBER_NAME, null);
		DynamicObject[] isc_mq_servers = BusinessDataServiceHelper.load("isc_mq_server", ID_CREATETIME_TYPE_NUMBER_NAME,
				null);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(isc_database_links.length + isc_mq_servers.length);
		for (DynamicObject object : isc_database_links) {
			list.add(toMap(c, object, false));
		}
		for (DynamicObject object : isc_mq_servers) {
			list.add(toMap(c, object, true));
		}

		return list;
	}

	private static Map<String, Object> toMap(Account c, DynamicObject obj, boolean isMQ) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put(ID, D.l(obj.getPkValue()));
		// Database links keep their type in database_type and MQ servers in type; both are stored
		// under the TYPE key.
		item.put(TYPE, obj.getString(isMQ ? TYPE : DATABASE_TYPE));
		item.put(NUMBER, obj.getString(NUMBER));
		item.put(NAME, obj.getString(NAME));
		item.put(ACCOUNT_ID, c.getAccountId());
		item.put(ACCOUNT_NUMBER, c.getAccountNumber());
		item.put(ACCOUNT_NAME, c.getAccountName());
		item.put(IS_MQ, isMQ);
		// The create time is stored raw; createTenant converts it with D.t and the sort with D.l.
		item.put(CREATE_TIME, obj.get(CREATE_TIME));
		return item;
	}

}
