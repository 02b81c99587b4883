/*
 * Bit flags (1, 2) for extra data in a value mapping query. getDynamicObj reads the id field named
 * after the constant from a conversion rule and loads that integration object through
 * MetaDataSchema.
 */
package kd.isc.iscb.platform.core.dc.s;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;

/**
 * 查询值映射时可附带返回的值转换规则扩展信息，按位组合
 */
public enum ExtendType {
	/** 规则的源集成对象 */
	source_data_schema(1),
	/** 规则的目标集成对象 */
	target_data_schema(2);

	private final int value;

	ExtendType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @param cfg 值转换规则（isc_value_conver_rule）
	 */
	public DynamicObject getDynamicObj(DynamicObject cfg) {
		// Example: source_data_schema reads source_data_schema_id; an id of 0 returns null without
		// a lookup.
		long id = cfg.getLong(name() + "_id");
		return id == 0 ? null : MetaDataSchema.get(id);
	}
}
