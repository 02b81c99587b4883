/*
 * Turns a stored value conversion rule configuration into an executable rule and runs it on one
 * source value. getRule picks a concrete rule class from the configured rule_type and wraps it in
 * ValueConversionRuleProxy. run then casts the value through that proxy. If the cast yields
 * nothing, run falls back to the configured default value or raises an error with hints. Every run
 * is timed and recorded as consumption, whether it succeeds or fails.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 值转换规则执行过程：
 * 1 根据值转换规则配置，创建值转换规则解析器
 * 2 检查缓存中是否存在当前值在值转换规则解析器中转换，如果存在直接获取，并跳到5；
 * 3 直接执行当前值转换规则；如果值转换规则配置了自动数据集成规则，并且没有成功
 * 4 自动执行配置的“数据集成方案”
 * 5 记录集成记录
 */
public class ValueConversionRuleFactory {

	private static final String FIELD_NUMBER = "number";
	/**
	 * EX_TIPS is appended to each "result is empty" error raised by innerRun and
	 * parseDefaultValue.
	 */
	public static final String EX_TIPS="解决办法：请检查（1）依赖的基础资料是否已同步；（2）使用的值转换规则是否恰当；（3）值转换规则的实现是否正确，参考资料：help.example/article/45419。";
	
	// 执行值转换规则测试
	public static Object test(long ruleId, String v) {
		// The license flag is pushed before the lookup and popped in finally, so it is restored
		// even when the lookup throws.
		ConnectionManager.pushResLicense(true);
		try {
			return MapDataUtil.findMappingValue(ruleId, v);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * Only the seven listed rule_type values are accepted; any other value, including null, throws
	 * UnsupportedOperationException. Each returned rule is wrapped in the proxy, so caching and
	 * automatic data integration apply to every rule type.
	 */
	public static ValueConversionRule getRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		String type = cfg.getString("rule_type");

		ValueConversionRule rule = null;
		if ("mapping".equals(type)) {
			rule = new ManualMappingRule(cfg, src, tar);
		} else if ("auto".equals(type)) {
			rule = new AutoMappingRule(cfg, src, tar);
		} else if ("sql".equals(type)) {
			rule = new SQLRule(cfg, src, tar);
		} else if ("java".equals(type)) {
			rule = new JavaRule(cfg, src, tar);
		} else if ("tlb".equals(type)) {
			rule = new ConstLookupTable(cfg, src, tar);
		} else if ("composite".equals(type)) {
			rule = new CompositeRule(cfg, src, tar);
		} else if ("script".equals(type)) {
			rule = new ScriptRule(cfg, src, tar);
		} else {
			throw new UnsupportedOperationException("TODO - " + type);
		}

		return new ValueConversionRuleProxy(rule);
	}

	/**
	 * The finally block records consumption for failed runs too. The title is cut to 400
	 * characters, so a long rule name cannot overflow it.
	 */
	public static Object run(PropertyAssembler p, ValueConversionRule rule, String value) {
		long start = System.currentTimeMillis();
		try {
			return innerRun(rule, value, p);
		} catch (Exception e) {
			throw castError(rule, e);
		} finally {
			String title=StringUtil.trim("值转换规则名称【" + rule.getRuleConfig().getString("name") + "】", 400);
			IscConsumeInfo.recordOnce(start, rule.getRuleConfig(), title);
		}
	}

	/**
	 * An exception that is already a ValueConversionException is returned as is, so the detailed
	 * messages built in innerRun are not wrapped a second time.
	 */
	private static ValueConversionException castError(ValueConversionRule rule, Exception e) {
		if (e instanceof ValueConversionException)
			return (ValueConversionException) e;

		String message = "转换规则（" + rule.getRuleConfig().getString(FIELD_NUMBER) + ")执行失败。原因：" + e.getMessage();
		return new ValueConversionException(message, e);
	}

	/**
	 * The rule is only called for a non-null value, and a non-null result is returned at once. A
	 * failure is rethrown with the value, so the rule can be tested with that same input. A null
	 * value or a null result falls through to the default-value handling below.
	 */
	private static Object innerRun(ValueConversionRule rule, String value, PropertyAssembler p) {
		if (value != null) {
			try {
				Object v = rule.cast(value);
				if (v != null) {
					return v;
				}
			} catch (Exception e) {
				DynamicObject cfg = rule.getRuleConfig();
				IscBizException err = new ValueConversionException(
						"值转换规则（" + cfg.getString("number") + "：" + cfg.getString("name") + "）执行失败，请使用“" + value
								+ "”作为参数值测试该值转换规则获取更多信息或调整该规则。",
						e);
				throw err;
			}
		}

		DynamicObject cfg = rule.getRuleConfig();

		// A configured default value takes precedence over every empty-result error, even when the
		// input itself is null.
		String default_value = D.s(cfg.get("default_value"));
		if (default_value != null) {
			return parseDefaultValue(value, cfg.getString(FIELD_NUMBER), cfg.getString("name"), default_value);
		}

		// A null input with no default value gives an empty string rather than an error.
		if(value == null) {
			return "";
		}
		
		// The only difference between the two messages is that a non-null p adds the target
		// property name.
		if (p != null) {
			String message = "根据转换规则（" + cfg.getString(FIELD_NUMBER) + "：" + cfg.getString("name") + "）对源系统字段值（" + value + "）进行转换的结果为“空”，不能作为目标系统字段（"
					+ p.getProperty() + "）的赋值。\r\n" + EX_TIPS;
			throw new ValueConversionException(message);
		} else {
			String message = "根据转换规则（" + cfg.getString(FIELD_NUMBER) + "：" + cfg.getString("name") + "）对源系统字段值（" + value + "）进行转换的结果为“空”。\r\n"
					+ EX_TIPS;
			throw new ValueConversionException(message);
		}
	}

	/**
	 * For example, with "#{zero_as_null}" the value "0" or null gives "" while "5" throws.
	 * "#{null}" always gives "" and "#{param}" returns the source value unchanged.
	 */
	public static Object parseDefaultValue(String srcValue, String vcNumber, String vcName, String default_value) {
		if ("#{null}".equals(default_value)) {
			return "";
		} else if ("#{param}".equals(default_value)) {
			return srcValue;
		} else if ("#{zero_as_null}".equals(default_value)) {
			if("0".equals(srcValue) || srcValue == null) {
				return "";
			}
			
			throw new ValueConversionException("根据转换规则（" + vcNumber + "：" + vcName + "）对源系统字段值（" + srcValue
					+ "）进行转换的结果为“空”，且参数值“" + srcValue + "”不为0，未能转为null，转换失败。\r\n" + EX_TIPS);
		} else {
			try {
				// Any other default is treated as an expression. Null is passed for every context
				// argument, so no source value reaches the evaluation.
				return EvaluatorFactory.get(null, default_value, null).eval(null, null, null);
			} catch (Exception e) {
				IscBizException err = new ValueConversionException(
						"值转换规则（" + vcNumber + "：" + vcName + "）的默认值执行失败，请检查默认值设置。", e);
				throw err;
			}
		}
	}
}
