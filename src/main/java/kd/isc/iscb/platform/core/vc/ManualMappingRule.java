/*
 * Converts a source value by looking it up through MappingDataUtil with this rule's config. Both
 * cache flags follow the config's iscached field via D.x, so database and distributed caching are
 * switched on or off together.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.util.MappingDataUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 人工映射规则：按值映射数据（isc_mapping_data）中维护的源单ID与目标单ID的对应关系转换
 */
class ManualMappingRule extends AbstractValueConversionRule {

	ManualMappingRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
	}

	@Override
	public Object cast(String param) {
		return MappingDataUtil.getMappingValue(param, getRuleConfig());
	}

	@Override
	public boolean useDbCache() {
		return D.x(getRuleConfig().getString("iscached"));
	}

	@Override
	public boolean useRedisCache() {
		return useDbCache();
	}
}
