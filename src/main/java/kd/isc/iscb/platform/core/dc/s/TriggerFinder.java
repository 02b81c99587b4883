/*
 * Contract for listing the event triggers bound to one connection, so that event bindings can be
 * sent to that system.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.List;

import kd.isc.iscb.util.bean.EachTriggerInfo;

/**
 * 查找绑定到某个连接（数据库链接）上的事件触发器，用于向该系统下发事件绑定
 */
public interface TriggerFinder {

	List<EachTriggerInfo> findTriggerList();
}
