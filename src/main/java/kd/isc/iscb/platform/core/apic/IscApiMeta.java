/*
 * The base for API metadata that holds the configuration record. The flag getters read the record
 * on each call and convert the stored values with D.x, while subclasses supply the parameter
 * schemas and the invocation.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 集成API（自定义API、外部系统API等）的元数据：API配置、输入输出参数及调用
 */
public abstract class IscApiMeta implements ObjectSizeIgnored {
	/**
	 * Handed out as-is through getDynamicObject, so callers share this same record.
	 */
	private final DynamicObject cfg;

	protected IscApiMeta(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getDynamicObject() {
		return cfg;
	}

	public long getId() {
		return cfg.getLong("id");
	}

	public String getNumber() {
		return cfg.getString("number");
	}

	/** API类型，即API的实体编码 */
	public String getType() {
		// The record's entity name; for an external API this is isc_apic_for_external_api.
		return cfg.getDataEntityType().getName();
	}

	public boolean isEnabled() {
		return D.x(cfg.get("enable"));
	}

	public boolean isAuthRequired() {
		return D.x(cfg.get("auth_required"));
	}

	public boolean isDisableTrace() {
		return D.x(cfg.get("disable_trace"));
	}

	public boolean isRecordLog() {
		return D.x(cfg.get("record_log"));
	}

	/** 是否忽略值为空的参数 */
	public boolean shouldOmitEmptyParams() {
		// containsProperty is checked first, so records whose entity lacks the field read as
		// false.
		return cfg.containsProperty("omit_empty_params") && D.x(cfg.get("omit_empty_params"));
	}

	public abstract IscApiParam getInputs();

	public abstract IscApiParam getOutputs();

	public abstract Object invoke(Map<String, Object> params);
}
