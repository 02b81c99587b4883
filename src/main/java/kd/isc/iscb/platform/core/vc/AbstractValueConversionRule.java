/*
 * Base for value conversion rules. It keeps the rule's config record and its source and target
 * connections exactly as given to the constructor and returns them through the interface getters.
 * Subclasses supply cast and the cache flags.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 值转换规则的基类：保存规则配置及源、目标系统连接；Java规则的实现类也可继承本类
 */
public abstract class AbstractValueConversionRule implements ValueConversionRule {

	private final DynamicObject cfg;
	private final ConnectionWrapper src;
	private final ConnectionWrapper tar;

	protected AbstractValueConversionRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		this.cfg = cfg;
		this.src = src;
		this.tar = tar;
	}

	@Override
	public DynamicObject getRuleConfig() {
		return cfg;
	}

	@Override
	public ConnectionWrapper getSourceConnection() {
		return src;
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return tar;
	}

	@Override
	public String toString() {
		// Reads number from the config, so toString needs a non-null config record.
		return cfg.getString("number");
	}
}
