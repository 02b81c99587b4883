/*
 * Template for a TriggerFinder bound to one connection id. Subclasses supply the candidate ids and
 * build a trigger info for each one, and findTriggerList keeps the non-null results in candidate
 * order.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.bean.EachTriggerInfo;

/**
 * 按连接查找事件触发器：先查出候选触发器的ID，再逐个生成触发器信息；不属于该连接的触发器被跳过；触发器配置不合法时报错。
 */
public abstract class AbstractTriggerFinder implements TriggerFinder {

	protected final long dbLinkId;

	protected AbstractTriggerFinder(long dbLinkId) {
		this.dbLinkId = dbLinkId;
	}

	/**
	 * 候选触发器（只含 id 字段）
	 */
	protected abstract DynamicObject[] getTriggerIds(long dbLinkId);

	/**
	 * 生成触发器信息，不属于当前连接时返回 null
	 */
	protected abstract EachTriggerInfo makeEventTriggerInfo(DynamicObject justId);

	@Override
	public List<EachTriggerInfo> findTriggerList() {
		DynamicObject[] ids = getTriggerIds(dbLinkId);
		// getTriggerIds must return an array; an empty array yields an empty list. The capacity
		// fits the case where every candidate belongs to the connection.
		List<EachTriggerInfo> list = new ArrayList<EachTriggerInfo>(ids.length);
		for (DynamicObject justId : ids) {
			EachTriggerInfo info = makeEventTriggerInfo(justId);
			if (info != null) {
				list.add(info);
			}
		}
		return list;
	}
}
