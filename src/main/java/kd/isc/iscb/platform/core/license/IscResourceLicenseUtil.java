/*
 * Grants counted resource licenses by creation order. The first N rows of t_isc_lic_resource get
 * state Y, where N is the tenant's resource license count. Every later row gets N, and only rows
 * whose stored state differs are rewritten. The licensed (resource id, entity name) pairs are
 * cached per account and filled lazily by hasLicense and usedLicenseCount. clearCache drops the
 * entry here, broadcasts so other nodes drop theirs, then rebuilds it.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class IscResourceLicenseUtil {

	/**
	 * Keyed by account id; each value holds the licensed pairs as (resource id, entity name
	 * without suffix).
	 */
	private static final ConcurrentHashMap<String, Set<Pair<Long, String>>> cache = new ConcurrentHashMap<>();

	/**
	 * Synchronized so concurrent rebuilds run one at a time. Example with a count of 2 and rows
	 * A(Y), B(N), C(Y) in creation order: A is left alone, B is updated to Y, C is updated to N,
	 * and the set is {A, B}. A count of zero or less makes every row N and returns an empty set.
	 */
	public static synchronized Set<Pair<Long, String>> syncLicenseState() {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "SELECT fid,fstate,ftype,fresource_id FROM t_isc_lic_resource ORDER BY fcreatedtime";
			List<DataRow> list = DbUtil.executeList(cn, sql, Collections.<Object> emptyList(),
					Collections.<Integer> emptyList());
			List<List<Object>> batch = new ArrayList<>();
			int count = 0;
			Set<Pair<Long, String>> licensedRes = new HashSet<>(list.size());
			int max_count = LicenseCache.getTenant().getResourceLicenseCount();
			for (DataRow row : list) {
				// count is incremented here, once per row, so the same comparison below sees the
				// same position.
				String state = ++count <= max_count ? "Y" : "N";
				if (!state.equals(row.get("fstate"))) {
					batch.add(D.asList(state, D.l(row.get("fid"))));
				}
				if (count <= max_count) {
					licensedRes.add(new Pair<Long, String>(D.l(row.get("fresource_id")), getEntity(row)));
				}
			}
			if (!batch.isEmpty()) {
				sql = "UPDATE t_isc_lic_resource SET fstate=? WHERE fid=?";
				DbUtil.executeBatch(cn, sql, batch, D.asList(Types.VARCHAR, Types.BIGINT));
			}
			return licensedRes;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Cuts ftype at its first dot, so "isc_service_flow.x" gives "isc_service_flow"; a type with
	 * no dot, or whose only dot is first, is kept whole.
	 */
	private static String getEntity(DataRow row) {
		String type = D.s(row.get("ftype"));
		int idx = type.indexOf('.');
		if (idx > 0) {
			type = type.substring(0, idx);
		}
		return type;
	}

	public static void clearCache() {
		String accountId = RequestContext.get().getAccountId();
		cache.remove(accountId);
		BroadcastService.broadcastMessageWithApp("iscb", IscResourceLicenseUtil.class.getName(), "mqClearCache",
				new Object[] {accountId});
		getLicensedRes();
	}

	public static void mqClearCache(String accountId) {
		cache.remove(accountId);
		getLicensedRes();
	}

	/**
	 * The pair must be built as (id, type) to equal the cached pairs; a licensed resource still
	 * fails once the tenant license has expired.
	 */
	public static boolean hasLicense(String type, long id) {
		Set<Pair<Long, String>> licensedRes = getLicensedRes();
		Pair<Long, String> key = new Pair<Long, String>(id, type);
		if (!licensedRes.contains(key)) {
			return false;
		}
		return !LicenseCache.getTenant().isExpired();
	}
	
	public static int usedLicenseCount() {
		Set<Pair<Long, String>> licensedRes = getLicensedRes();
		return licensedRes.size();
	}

	/**
	 * Uses the current request's account id, so each account gets its own licensed set.
	 */
	private static Set<Pair<Long, String>> getLicensedRes() {
		String accountId = RequestContext.get().getAccountId();
		Set<Pair<Long, String>> licensedRes = cache.get(accountId);
		if (licensedRes == null) {
			licensedRes = syncLicenseState();
			cache.put(accountId, licensedRes);
		}
		return licensedRes;
	}
}
