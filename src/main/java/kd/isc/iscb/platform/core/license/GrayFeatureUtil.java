/*
 * Gates gray features behind per-feature licenses bound to tenant, account and feature number. A
 * license string is RSA-decrypted into a sign and an expiry day, and the sign must equal
 * generateEnvSign for the current context. saveLicense validates a license, stores it in
 * isc_gray_feature and clears the cache. getLicenseState serves states from a per-(account,
 * feature) cache; on a miss it loads and validates the stored row and corrects its fstate column.
 * Cache clears are broadcast, so other nodes drop their copies through mqClearCache.
 */
package kd.isc.iscb.platform.core.license;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Rsa;
import kd.isc.iscb.util.script.encoding.Encoding;
import kd.isc.iscb.util.script.encoding.Hash;

public class GrayFeatureUtil {

	public enum State {

		/**
		 * 无
		 */
		N,

		/**
		 * 有效
		 */
		S,

		/**
		 * 过期
		 */
		X,

		/**
		 * 密钥非法
		 */
		X1,

		/**
		 * 非本租户账套
		 */
		X2,

		/**
		 * 非本地环境
		 */
		X3,

		/**
		 * 密钥记录环境非法
		 */
		X4,
	}

	/**
	 * Tenant code, account id and feature number are joined with CRLF, UTF-8 encoded, MD5-hashed
	 * and Base64-encoded, which ties the sign to that tenant, account and feature.
	 */
	public static String generateEnvSign(String feature_number) {
		RequestContext ctx = RequestContext.get();
		String s = ctx.getTenantCode() + "\r\n" + ctx.getAccountId()//
				+ "\r\n" + feature_number;
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		byte[] md5 = Hash.md5(bytes);
		byte[] base64 = Encoding.BASE64.encode(md5);
		return new String(base64, StandardCharsets.UTF_8);
	}

	public static void showApplyFormWhenNoLicense(AbstractFormPlugin appHomePage, String feature_number, String feature_name) {
		showApplyFormWhenNoLicense(appHomePage, feature_number, feature_name, null);
	}

	public static void showApplyFormWhenNoLicense(AbstractFormPlugin appHomePage, String feature_number, String feature_name, String caption) {
		State license = getLicenseState(feature_number);
		// Any state other than S, including expired or invalid licenses, opens the apply form.
		if (license != State.S) {
			showGrayFeatureApplyForm(appHomePage, feature_number, feature_name, caption);
		}
	}

	public static void showGrayFeatureApplyForm(AbstractFormPlugin appHomePage, String feature_number, String feature_name) {
		showGrayFeatureApplyForm(appHomePage, feature_number, feature_name, null);
	}

	public static void showGrayFeatureApplyForm(AbstractFormPlugin appHomePage, String feature_number, String feature_name, String caption) {
		Map<String, Object> params = new HashMap<>();
		params.put("feature_number", feature_number);
		params.put("feature_name", feature_name);

		FormShowParameter p = new FormShowParameter();

		p.setFormId("isc_gray_feature_apply");
		p.setCustomParams(params);
		// Opens isc_gray_feature_apply as a modal dialog with the feature number and name as
		// custom parameters; the caption is set only when one is given.
		p.getOpenStyle().setShowType(ShowType.Modal);
		if(caption != null){
			p.setCaption(caption);
		}
		appHomePage.getView().showForm(p);
	}

	public static Date saveLicense(String feature_number, String license_content) {
		Pair<String, Timestamp> license = parseLicense(license_content);
		// A license whose sign was made for another tenant, account or feature returns null and
		// nothing is stored; a string that cannot be parsed throws instead.
		if (Objects.equals(license.getKey(), generateEnvSign(feature_number))) {
			saveLicenseContent(feature_number, license, license_content);
			clearCache();
			return license.getValue();
		}
		return null;
	}

	private static Pair<String, Timestamp> parseLicense(String license_content) {
		if (license_content != null && license_content.length() >= 40) {
			String t = Rsa.decrypt(license_content //
					, "8279870512416623814331406854743365863417800100708630777184060680516456074384236519194164444309831899126368055389363566528516619305791116595413197898720351,65537");
			// The decrypted text is split at its first comma: the sign comes before it and the
			// expiry day after; a comma at index 0, or no comma at all, is reported as an abnormal
			// license.
			int i = t.indexOf(',');
			if (i > 0) {
				String license_sign = t.substring(0, i);
				String expired_time = t.substring(i + 1);
				Timestamp expiredTimestamp;
				try {
					// Expiry is the last millisecond of the given day, so the license stays valid
					// through that whole day.
					expiredTimestamp = D.t(expired_time + " 23:59:59.999");
				} catch (Throwable throwable) {
					String s = ResManager.loadKDString("许可内容不合法。", "GrayFeatureUtil_1", "isc-iscb-platform-core");
					throw new IscBizException(s, throwable);
				}
				Pair<String, Timestamp> license = new Pair<>(license_sign, expiredTimestamp);
				return license;
			}

			String s = ResManager.loadKDString("许可内容异常。", "GrayFeatureUtil_2", "isc-iscb-platform-core");
			throw new IscBizException(s);
		}

		String s = ResManager.loadKDString("许可内容不合法。", "GrayFeatureUtil_1", "isc-iscb-platform-core");
		throw new IscBizException(s);
	}

	private static void saveLicenseContent(String feature_number, Pair<String, Timestamp> license, String license_content) {
		// Upsert by feature number: an existing row is loaded in full, so saving updates it rather
		// than adding a second row.
		DynamicObject obj = QueryServiceHelper.queryOne("isc_gray_feature", "id", new QFilter[] { new QFilter("number", "=", feature_number) });
		if (obj == null) {
			obj = BusinessDataServiceHelper.newDynamicObject("isc_gray_feature");
		} else {
			obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "isc_gray_feature");
		}
		RequestContext ctx = RequestContext.get();

		obj.set("number", feature_number);
		obj.set("tenant", ctx.getTenantCode());
		obj.set("account", ctx.getAccountId());
		obj.set("env_sign", license.getKey());
		obj.set("creator_id", ctx.getCurrUserId());
		obj.set("created_time", new Timestamp(System.currentTimeMillis()));
		// State is written as S without checking expiry; loadLicense recomputes the state and
		// corrects it on the next load.
		obj.set("state", "S");
		obj.set("expired_time", license.getValue());
		obj.set("license_content", license_content);

		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	public static void checkLicenseState(String feature_number) {
		State state = getLicenseState(feature_number);
		if (State.S == state) {
			return;
		}

		IscBizException e;
		switch (state) {
		case N:
			String s = ResManager.loadKDString("没有灰度特性许可。", "GrayFeatureUtil_3", "isc-iscb-platform-core");
			e = new IscBizException(s);
			break;
		case X:
			s = ResManager.loadKDString("该密钥已过期，请重新申请密钥", "GrayFeatureUtil_4", "isc-iscb-platform-core");
			e = new IscBizException(s);
			break;
		case X1:
			s = ResManager.loadKDString("灰度特性许可不合法，需要重新申请。", "GrayFeatureUtil_5", "isc-iscb-platform-core");
			e = new IscBizException(s);
			break;
		case X2:
			s = ResManager.loadKDString("灰度特性许可与当前账套不符，需要重新申请。", "GrayFeatureUtil_6", "isc-iscb-platform-core");
			e = new IscBizException(s);
			break;
		case X3:
			s = ResManager.loadKDString("灰度特性许可与当前环境不符，需要重新申请。", "GrayFeatureUtil_7", "isc-iscb-platform-core");
			e = new IscBizException(s);
			break;
		case X4:
			s = ResManager.loadKDString("灰度特性许可的特征码与当前环境不符，需要重新申请。", "GrayFeatureUtil_8", "isc-iscb-platform-core");
			e = new IscBizException(s);
			break;
		default:
			s = ResManager.loadKDString("非法状态：%s", "GrayFeatureUtil_9", "isc-iscb-platform-core");
			e = new IscBizException(String.format(s, state));
			break;
		}

		// The stack trace is emptied, so the thrown exception carries only the localized message.
		e.setStackTrace(new StackTraceElement[0]);
		throw e;
	}

	public static State getLicenseState(String feature_number) {
		Pair<String, String> key = new Pair<>(RequestContext.get().getAccountId(), feature_number);
		// Non-S states stay cached until the cache is cleared. Only S is rechecked against its
		// deadline on each call, because a cached license can expire.
		Pair<State, Long> license = cache.get(key);
		if (license == null) {
			license = loadLicense(feature_number);
			cache.put(key, license);
		}

		State state = license.getKey();
		if (state == State.S) {
			state = checkDeadline(state, key, license);
		}

		return state;
	}

	public static void refreshLicenseState(String feature_number) {
		Pair<State, Long> license = loadLicense(feature_number);
		// license is read fresh from the database (which also corrects the stored state), while
		// getLicenseState may return the cached value; a difference means the caches are stale, so
		// they are cleared on every node.
		State state = getLicenseState(feature_number);
		if (state != license.getKey()) {
			clearCache();
		}
	}

	private static void clearCache() {
		cache.clear();
		// Other nodes receive the broadcast and run mqClearCache, which clears only their local
		// map and does not broadcast again.
		BroadcastService.broadcastMessageWithApp("iscb", GrayFeatureUtil.class.getName(), "mqClearCache", new String[0]);
	}

	private static State checkDeadline(State state, Pair<String, String> key, Pair<State, Long> license) {
		if (System.currentTimeMillis() > license.getValue()) {
			state = State.X;
			// Removing the entry makes the next call reload the license, and that reload writes X
			// back to the stored row.
			cache.remove(key);
		}
		return state;
	}

	private static Pair<State, Long> loadLicense(String feature_number) {
		RequestContext ctx = RequestContext.get();
		// Tenant codes in this comma-delimited list get S with deadline Long.MAX_VALUE without a
		// database read; the surrounding commas stop one code from matching as part of another.
		if (",tenant_devother_smoke,tenant_patchother_smoke,baseline_smoke,".contains("," + ctx.getTenantCode() + ",")) {
			return new Pair<>(State.S, Long.MAX_VALUE);
		}

		Connection cn = TX.getConnection("ISCB", false);
		try {
			DataRow row = loadLicense(feature_number, cn);
			if (row == null) {
				return new Pair<>(State.N, 0L);
			}

			String dbState = D.s(row.get("fstate"));
			Pair<State, Long> license = parseLicense(row, feature_number, dbState);
			String state = license.getKey().name();
			// The stored fstate is rewritten whenever validation yields a different state, for
			// example when an S saved by saveLicenseContent has since expired and becomes X.
			if (!state.equals(dbState)) {// 纠正记录中的状态
				String sql = "UPDATE t_isc_gray_feature SET fstate=? WHERE fnumber=?";
				DbUtil.executeUpdate(cn, sql, D.asList(state, feature_number), D.asList(Types.VARCHAR, Types.VARCHAR));
			}

			return license;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static DataRow loadLicense(String feature_number, Connection cn) {
		String sql = "SELECT fid,ftenant,faccount,fenv_sign,fstate,fexpired_time,flicense_content"//
				+ " FROM t_isc_gray_feature WHERE fnumber=?";
		return DbUtil.executeRow(cn, sql, D.asList(feature_number), D.asList(Types.VARCHAR));
	}

	private static Pair<State, Long> parseLicense(DataRow row, String feature_number, String state) {
		// Checks run in order and the first failure decides the state; its deadline is 0 except
		// for X, which keeps the real deadline.
		try {
			RequestContext ctx = RequestContext.get();
			if (!row.get("ftenant").equals(ctx.getTenantCode())//
					|| !row.get("faccount").equals(ctx.getAccountId())) {
				return new Pair<>(State.X2, 0L);// 非本租户本账套的许可不能使用
			}

			String envSign = generateEnvSign(feature_number);
			if (!envSign.equals(row.get("fenv_sign"))) {
				return new Pair<>(State.X3, 0L);// 非本环境的许可不能使用
			}

			Pair<String, Timestamp> license = parseLicense(D.s(row.get("flicense_content")));
			if (!envSign.equals(license.getKey())) {
				return new Pair<>(State.X4, 0L);// 非本环境的许可不能使用
			}

			long deadline = license.getValue().getTime();
			if (System.currentTimeMillis() > deadline) {
				return new Pair<>(State.X, deadline);
			}

			return new Pair<>(State.S, deadline);
		} catch (Exception e) {
			return new Pair<>(State.X1, 0L);// 许可内容不合法
		}
	}

	public static void mqClearCache() {
		cache.clear();
	}

	/**
	 * Maps (account id, feature number) to (state, deadline in epoch milliseconds).
	 */
	private static final Map<Pair<String, String>, Pair<State, Long>> cache = new ReadLockFreeMap<>();
}
