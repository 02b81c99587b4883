/*
 * Serializable bean for one trigger's binding: its type, id, listened entity, comma-separated
 * events and required-field JSON. Its fields line up with the arguments of
 * EventBindingUtil.saveEvents, except that events here is one string rather than an array and
 * requires is JSON text rather than a map. No setter validates its input.
 */
package kd.isc.iscb.util.bean;

import java.io.Serializable;

import kd.isc.iscb.util.connector.EventBindingUtil;

/**
 * 一个事件启动方案的绑定信息：监听的实体、事件（逗号分隔）和需要的源字段（JSON）。
 */
public class EachTriggerInfo implements Serializable {

	private static final long serialVersionUID = 6120391946424875703L;

	private EventBindingUtil.TriggerType triggerType;
	/**
	 * Primitive, so it reads 0 until setTriggerId is called.
	 */
	private long triggerId;
	private String entity;
	private String events;
	private String requires;

	public EventBindingUtil.TriggerType getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(EventBindingUtil.TriggerType triggerType) {
		this.triggerType = triggerType;
	}

	public long getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(long triggerId) {
		this.triggerId = triggerId;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	/** 监听的事件，逗号分隔 */
	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	/** 需要的源字段（JSON） */
	public String getRequires() {
		return requires;
	}

	public void setRequires(String requires) {
		this.requires = requires;
	}
}
