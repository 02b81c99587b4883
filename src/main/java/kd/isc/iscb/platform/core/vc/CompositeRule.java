/*
 * Chains several non-composite value conversion rules, feeding each rule's result, as a string,
 * into the next. For example, with sub-rules A then B, cast("5") returns
 * B.cast(A.cast("5").toString()). The chain stops early with null.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 组合规则
 */
class CompositeRule extends AbstractValueConversionRule {

	/**
	 * Sub-rules in configured order, built once in the constructor.
	 */
	private List<ValueConversionRule> rules;

	/**
	 * Resolves each sub_rules item through the rule factory and throws IscBizException if any
	 * sub-rule is itself a composite rule.
	 */
	CompositeRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);

		DynamicObjectCollection items = cfg.getDynamicObjectCollection("sub_rules");
		rules = new ArrayList<ValueConversionRule>(items.size());
		for (DynamicObject item : items) {
			Object ruleId = item.get("sub_rule_id");
			DynamicObject sub_cfg = ValueConversionRuleConfig.getById(D.l(ruleId));

			ValueConversionRule rule = ValueConversionRuleFactory.getRule(sub_cfg, src, tar);
			if (rule instanceof CompositeRule) {
				throw new IscBizException(String.format(ResManager.loadKDString("组合规则（%s）不允许引用组合规则作为子规则！",
						"CompositeRule_2", "isc-iscb-platform-core", new Object[0]), cfg.get("number")));
			}
			rules.add(rule);
		}
	}

	@Override
	public Object cast(String param) {
		Object value = param;
		for (ValueConversionRule rule : rules) {
			value = rule.cast(value.toString());
			// A null from any sub-rule ends the chain and is returned as is.
			if (value == null) {
				break;
			}
		}
		return value;
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString("iscached"));
	}

	/**
	 * Mirrors useDbCache, so both caches follow the iscached flag.
	 */
	@Override
	public boolean useRedisCache() {
		return useDbCache();
	}

}
