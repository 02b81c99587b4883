/*
 * Builds and checks whitelist entries for signed resources. For each supported entity type a
 * feature string is assembled from type, id, number, name and type-specific fields, then hashed.
 * The description is readable text that never enters the hash. getState verifies the stored hash
 * against its RSA signature and loads the resource if needed. It then recomputes the hash and
 * compares, and, if a license group follows the hash, asks the platform license service.
 * refreshState applies getState to stored isc_white_list rows and batch-writes changed states, and
 * the import helpers build on it. Data-flow resources are hashed by an implementation created
 * reflectively when the class loads.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.Rsa;
import kd.isc.iscb.util.script.encoding.Murmur;

public class IscWhiteListUtil {

	/**
	 * 用于验证签名的公钥（模数,指数）。
	 */
	public static final String pk = "8279870512416623814331406854743365863417800100708630777184060680516456074384236519194164444309831899126368055389363566528516619305791116595413197898720351,65537";

	/**
	 * Set once by the static block: the reflectively created implementation, or a fallback whose
	 * collect throws, so "iscx_resource" hashing fails only when used rather than at class
	 * loading.
	 */
	private static DataFlowInfoGetter DFG;

	static  {
		// Catching Throwable also covers a missing class or linkage error, letting this class
		// initialize anyway.
		try {
			DFG = (DataFlowInfoGetter)ReflectionUtil.newInstance("kd.isc.iscx.platform.core.res.runtime.util.DataFlowInfoGetterImpl");
		} catch (Throwable e) {
			DFG = new DataFlowInfoGetter() {
				@Override
				public void collect(DynamicObject res, StringBuilder feature, StringBuilder description) {
					throw new IscBizException("ISCX not deployed.", e);
				}
			};
		}
	}

	/**
	 * Checks run in a fixed order: signature (INVALID), then existence (UNDEPLOYED, only when res
	 * is null), then recomputed hash (CORRUPT), then business license group (WITHOUT_BIZ_LIC).
	 * Passing a loaded res skips the existence check; the result is the state's enum name.
	 */
	public static String getState(String type, long id, String hash, String sign, DynamicObject res) {
		// The signature must decrypt to the stored hash exactly, including any "/group" suffix,
		// because the split below happens only after this check.
		if (!hash.equals(Rsa.decrypt(sign, pk))) {
			// 白名单信息与签名不匹配，签名无效
			return IscWhiteListState.INVALID.name();
		}
		if (res == null) {
			if (!QueryServiceHelper.exists(type, id)) {
				return IscWhiteListState.UNDEPLOYED.name();
			}
			res = BusinessDataServiceHelper.loadSingle(id, type);
		}
		String licenseGroup = null;
		//组合校验：哈希值后可跟"/业务许可分组"
		int slash = hash.indexOf('/');
		// Example: "ABC123/grp" gives hash "ABC123" and group "grp"; a leading '/' (index 0) is
		// not treated as a separator.
		if(slash > 0) {
			licenseGroup = hash.substring(slash + 1);
			hash = hash.substring(0, slash);
		}
		// Recomputed with the same builders used when the entry was made, so any change to a
		// hashed field of the resource yields CORRUPT.
		Map<String, String> item = getWhiteListInfo(res);
		if (!hash.equals(item.get("fhash"))) {
			return IscWhiteListState.CORRUPT.name();
		}
		if(licenseGroup == null) {
			return IscWhiteListState.NORMAL.name();
		}
		//业务许可
		LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(licenseGroup);
		if(result.getHasLicense()) {
			return IscWhiteListState.NORMAL.name();
		}
		return IscWhiteListState.WITHOUT_BIZ_LIC.name();
	}

	/**
	 * Only NORMAL counts as valid; null or any other state is false.
	 */
	public static boolean isValid(String state) {
		return IscWhiteListState.NORMAL.name().equals(state);
	}

	/**
	 * Lists the same types that getWhiteListInfo handles; a null type throws NullPointerException
	 * from the string switch.
	 */
	public static boolean isBuildWhitelistType(String type) {
		switch (type) {
		case "isc_apic_script":
		case "isc_service_flow":
		case "isc_data_copy":
		case "isc_apic_for_external_api":
		case "isc_metadata_schema":
		case "isc_apic_webapi":
		case "iscx_resource":
				return true;
		default: 
			return false;
		}
	}

	/**
	 * 修改以下生成白名单信息的方法会改变已签名资源的哈希值。
	 */
	public static Map<String, String> getWhiteListInfo(DynamicObject obj) {
		// Returns an ordered map with fid, ftype, fspk, fnumber, fname, fdescription and fhash;
		// any other entity type raises IllegalArgumentException.
		String entity = obj.getDataEntityType().getName();
		switch (entity) {
		case "isc_apic_script":
			return getScriptApiWhiteListInfo(obj);
		case "isc_service_flow":
			return getServiceFlowWhiteListInfo(obj);
		case "isc_data_copy":
			return getDataCopySchemaWhiteListInfo(obj);
		case "isc_apic_for_external_api":
			return getExternalApiWhiteListInfo(obj);
		case "isc_metadata_schema":
			return getMetadataSchemaWhiteListInfo(obj);
		case "isc_apic_webapi":
			return getWebapiWhiteListInfo(obj);
		case "iscx_resource":
			return getDataFlowWhiteListInfo(obj);
		default:
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("不支持资源类型：%s", "IscWhiteListUtil_11", "isc-iscb-platform-core"), entity));
		}
	}

	private static Map<String, String> getScriptApiWhiteListInfo(DynamicObject obj) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(obj, feature);
		getResources(obj, feature, description);
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getServiceFlowWhiteListInfo(DynamicObject obj) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(obj, feature);
		// The full-width comma separator is part of the hashed text, so changing it or the field
		// order changes every stored hash.
		feature.append('，').append(obj.get("init_mode"));
		description.append(ResManager.loadKDString("启动方式：", "IscWhiteListUtil_1", "isc-iscb-platform-core")).append(obj.get("init_mode"));
		getResources(obj, feature, description);
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}
	
	private static Map<String, String> getDataFlowWhiteListInfo(DynamicObject obj) {
		StringBuilder feature = new StringBuilder();
		Map<String, String> item = getBasics(obj, feature);
		StringBuilder description = new StringBuilder();
		// The getter appends to both builders; its feature text is hashed like the other types'.
		DFG.collect(obj, feature, description);
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getDataCopySchemaWhiteListInfo(DynamicObject obj) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(obj, feature);
		// Feature order is base fields, source id, then target id; the description is built in
		// between but does not affect the hash.
		feature.append('，').append(obj.get("source_schema_id"));
		description.append(String.format(ResManager.loadKDString("源对象：%1$s，目标对象：%2$s", "IscWhiteListUtil_2", "isc-iscb-platform-core"),
				getResourceName(obj, "source_schema"), getResourceName(obj, "target_schema")));
		feature.append('，').append(obj.get("target_schema_id"));
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getExternalApiWhiteListInfo(DynamicObject obj) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(obj, feature);
		feature.append('，').append(obj.get("group_id"));
		feature.append('，').append(obj.get("service"));
		description.append(String.format(ResManager.loadKDString("数据源：%1$s，接口标识：%2$s", "IscWhiteListUtil_5", "isc-iscb-platform-core"),
				getResourceName(obj, "group"), obj.get("service")));
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getMetadataSchemaWhiteListInfo(DynamicObject obj) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(obj, feature);
		feature.append('，').append(obj.get("group_id"));
		description.append(String.format(ResManager.loadKDString("数据源：%1$s，全名：%2$s", "IscWhiteListUtil_6", "isc-iscb-platform-core"),
				getResourceName(obj, "group"), obj.get("full_name")));
		feature.append('，').append(obj.get("full_name"));
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	private static Map<String, String> getWebapiWhiteListInfo(DynamicObject obj) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(obj, feature);
		feature.append('，').append(obj.get("group_id"));
		description.append(String.format(ResManager.loadKDString("数据源：%1$s，请求方式：%2$s，URL前缀：%3$s，URL路径：%4$s。", "IscWhiteListUtil_7", "isc-iscb-platform-core"),
				getResourceName(obj, "group"), obj.get("method"), obj.get("url_prefix"), obj.get("url_path")));
		feature.append('，').append(obj.get("method"));
		feature.append('，').append(obj.get("url_prefix"));
		feature.append('，').append(obj.get("url_path"));
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	/**
	 * Appends '；' and then each referenced resource id followed by ','; e.g. references 5 and 9
	 * give "；5,9,". Entries whose res_ref is null are skipped, and with none left the description
	 * ends in '无'. Collection order is hashed, so reordering dependencies changes the hash.
	 */
	private static void getResources(DynamicObject obj, StringBuilder feature, StringBuilder description) {
		feature.append('；');
		description.append(ResManager.loadKDString("；依赖：", "IscWhiteListUtil_10", "isc-iscb-platform-core"));
		boolean noRes = true;
		for (DynamicObject resRefItem : (DynamicObjectCollection)obj.get("resources")) {
			DynamicObject res = (DynamicObject)resRefItem.get("res_ref");
			if (res != null) {
				noRes = false;
				feature.append(res.get("id")).append(',');
				description.append(getName(res)).append("; ");
			}
		}
		if (noRes) {
			description.append('无');
		}
	}

	private static void setFeatureHash(Map<String, String> item, StringBuilder feature) {
		// Upper-casing with Locale.ENGLISH keeps the result independent of the JVM default locale,
		// so comparisons with stored hashes agree across servers.
		item.put("fhash", Murmur.calc32(feature).toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Starts every feature as type，id，number，name. fid is the absolute value of a Murmur hash of
	 * the UTF-8 bytes of "id, type", e.g. "42, isc_service_flow".
	 */
	private static Map<String, String> getBasics(DynamicObject obj, StringBuilder feature) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		String type = obj.getDataEntityType().getName();
		Object id = obj.get("id");
		byte[] bytes = (id + ", " + type).getBytes(D.UTF_8);
		item.put("fid", String.valueOf(Math.abs(Murmur.calc(bytes))));
		item.put("ftype", type);
		feature.append(type);
		item.put("fspk", String.valueOf(id));
		feature.append('，').append(id);
		item.put("fnumber", obj.getString("number"));
		feature.append('，').append(obj.getString("number"));
		item.put("fname", getName(obj));
		feature.append('，').append(getName(obj));
		return item;
	}

	/**
	 * A localized name is reduced to its zh_CN value, so the hash does not depend on the user's
	 * language.
	 */
	private static String getName(DynamicObject obj) {
		Object name = obj.get("name");
		if (name instanceof ILocaleString) {
			return ((ILocaleString)name).getLocaleValue_zh_CN();
		}
		return D.s(name);
	}

	/**
	 * A missing reference gives null, which String.format prints as "null" in the description.
	 */
	private static String getResourceName(DynamicObject obj, String field) {
		DynamicObject ref = (DynamicObject)obj.get(field);
		if (ref == null) {
			return null;
		}
		return getName(ref);
	}

	/**
	 * Loads the isc_white_list rows by id and re-evaluates each with res null, so each resource is
	 * loaded and checked for existence. Only changed states are written. Returns true exactly when
	 * at least one row changed.
	 */
	public static boolean refreshState(Object... ids) {
		MainEntityType entity = EntityMetadataCache.getDataEntityType("isc_white_list");
		DynamicObject[] list = BusinessDataServiceHelper.load(ids, entity);
		List<List<Object>> batch = new ArrayList<>();
		for (DynamicObject obj : list) {
			String type = obj.getString("type");
			// spk holds the resource id as text and is parsed back to a long.
			long id = D.l(obj.getString("spk"));
			String hash = obj.getString("hash");
			String sign = obj.getString("sign");
			String state = IscWhiteListUtil.getState(type, id, hash, sign, null);
			if (!state.equals(obj.getString("state"))) {
				batch.add(Arrays.<Object>asList(state, obj.get("id")));
			}
		}
		if (batch.isEmpty()) {
			return false;
		}
		updateState(batch);
		return true;
	}
	
	static void updateState(long id, String state) {
		List<Object> params = Arrays.<Object>asList(state, id);
		updateState(Collections.singletonList(params));
	}

	/**
	 * Each parameter list is (state, row id), matching the placeholder order of the UPDATE.
	 */
	private static void updateState(List<List<Object>> batch) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "UPDATE T_ISC_WHITE_LIST SET fstate=? WHERE fid=?";
			DbUtil.executeBatch(cn, sql, batch, Arrays.asList(Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Refreshes the stored row first so the decision uses current state. If a stored row exists
	 * and is NORMAL, returns false and leaves the map untouched. Otherwise, including when no row
	 * exists, it prepares the map and returns true.
	 */
	public static boolean importPreCheckData(Map<String, Object> map) {
		refreshState(D.l(map.get("id")));
		
		QFilter filter = new QFilter("id", "=", D.l(map.get("id")));
		DynamicObject white = QueryServiceHelper.queryOne("isc_white_list", "state", new QFilter[] { filter });
		
		if(white != null) {
			if(isValid(white.getString("state"))) {
				return false;
			}
		}
		importPreHandleData(map);
		return true;
	}

	/**
	 * Sets the import keys for an isc_white_list record with the same id and replaces the incoming
	 * state with a blank character.
	 */
	public static void importPreHandleData(Map<String, Object> map) {
		map.put("$id", D.l(map.get("id")));
		map.put("$entityname", "isc_white_list");
		map.put("$isref", Boolean.FALSE);
		map.put("state", ' ');
	}
	
	/**
	 * Implementations must append to both builders; what they add to feature becomes part of the
	 * data-flow resource's hash.
	 */
	public static interface DataFlowInfoGetter {
		
		void collect(DynamicObject res, StringBuilder feature, StringBuilder description);
	
	}

}
