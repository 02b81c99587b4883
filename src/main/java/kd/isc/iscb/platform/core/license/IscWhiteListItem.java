/*
 * Loads one whitelist record for a resource and checks it against the resource's current state.
 * get queries by type and by the resource id as a string. isValid asks IscWhiteListUtil to derive
 * the current state from the stored hash and sign, and writes that state back only when it differs
 * from the stored one.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 资源白名单（isc_white_list）中的一条记录：资源类型、资源主键、特征哈希与签名。
 * 每次校验都重新验签并比对资源当前的特征哈希，状态有变化时回写白名单。
 */
public class IscWhiteListItem {

	private static final String ENTITY = "isc_white_list";
	private static final String FIELDS = "id,type,spk,hash,sign,state";

	private final long id;
	private final String type;
	private final long resourceId;
	private final String hash;
	private final String sign;
	/**
	 * Not final, because isValid replaces it with the freshly computed state.
	 */
	private String state;

	private IscWhiteListItem(DynamicObject obj) {
		this.id = D.l(obj.get("id"));
		this.type = obj.getString("type");
		this.resourceId = D.l(obj.getString("spk"));
		this.hash = obj.getString("hash");
		this.sign = obj.getString("sign");
		this.state = obj.getString("state");
	}

	/**
	 * @return 资源对应的白名单记录，没有则返回null
	 */
	public static IscWhiteListItem get(String type, long id) {
		// spk is matched as a string, so the long id is converted with String.valueOf.
		QFilter filter = new QFilter("type", "=", type).and("spk", "=", String.valueOf(id));
		DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[] { filter });
		if (obj == null) {
			return null;
		}
		return new IscWhiteListItem(obj);
	}

	/**
	 * 按数据库中的资源校验
	 */
	public boolean isValid() {
		return isValid(null);
	}

	/**
	 * 按给定的资源（为null时从数据库加载）校验
	 */
	public boolean isValid(DynamicObject res) {
		// A record with no hash or sign fails at once, without computing or storing a state.
		if (hash == null || sign == null) {
			return false;
		}
		String current = IscWhiteListUtil.getState(type, resourceId, hash, sign, res);
		// Writing back only on change avoids an update on every check, and the cached field is
		// kept in step.
		if (!current.equals(state)) {
			IscWhiteListUtil.updateState(id, current);
			state = current;
		}
		return IscWhiteListUtil.isValid(current);
	}
}
