/*
 * Serializable holder pairing a hub name, fixed at construction, with a list of per-trigger
 * binding records. getTriggers returns the held list itself, so callers may add to it directly,
 * and setTriggers replaces it with whatever list is given.
 */
package kd.isc.iscb.util.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个集成中心（isc hub）下全部事件启动方案的绑定信息，用于初始化和核对事件绑定。
 */
public class BatchTriggerInfo implements Serializable {

	private static final long serialVersionUID = -2748405512338316044L;

	private final String iscHub;
	/**
	 * Starts as an empty list, so getTriggers is non-null until setTriggers is given null.
	 */
	private List<EachTriggerInfo> triggers = new ArrayList<EachTriggerInfo>();

	public BatchTriggerInfo(String iscHub) {
		this.iscHub = iscHub;
	}

	public String getIscHub() {
		return iscHub;
	}

	public List<EachTriggerInfo> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<EachTriggerInfo> triggers) {
		this.triggers = triggers;
	}
}
