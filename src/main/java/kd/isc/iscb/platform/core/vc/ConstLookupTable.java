/*
 * Builds a value conversion rule from a text table in the rule config, where each line of the form
 * key:value (an optional trailing semicolon is dropped) becomes one entry. A line starting with
 * "declare" sets the data type that matched target values are narrowed to. cast looks up the
 * source string and narrows the match. A miss returns null only when the config has a
 * default_value; otherwise it throws a message that names the rule number.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 常量转换规则
 */
class ConstLookupTable extends AbstractValueConversionRule {
	private Map<String, String> mapping = new HashMap<>();
	private DataType dt = DataTypeUtil.ANSI_STRING_TYPE;

	ConstLookupTable(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		// The tlb_tag field is tried first and tlb is the fallback. If neither has text,
		// construction fails and the message names the rule number.
		String s = D.s(cfg.get("tlb_tag"));
		if (s == null) {
			s = D.s(cfg.get("tlb"));
		}
		if (s == null) {
			throw new NullPointerException(
					String.format(ResManager.loadKDString("规则（%s）没有配置映射规则。", "ConstLookupTable_8", "isc-iscb-platform-core"),
							cfg.get("number")));
		}
		for (String item : s.split("\\n")) {
			item = D.s(item);
			if (item == null)
				continue;
			if (item.endsWith(";")) {
				item = item.substring(0, item.length() - 1);
			}
			int i = item.indexOf(':');
			// i > 0 requires a non-empty key before the colon. Only the first colon splits, so
			// "a:b:c" maps "a" to "b:c". A repeated key keeps its last value.
			if (i > 0) {
				String key = D.s(item.substring(0, i));
				String value = D.s(item.substring(i + 1));
				mapping.put(key, value);
			} else if (item.startsWith("declare")) {
				// 目标值声明的数据类型
				i = item.lastIndexOf(' ');
				if (i > 0) {
					// The type name is the text after the last space, so "declare x int" gives
					// "int". A later declare line overrides an earlier one.
					dt = DataTypeUtil.getDataType(item.substring(i + 1).trim());
				}
			}
		}
	}

	@Override
	public Object cast(String param) {
		String value = mapping.get(param);
		DynamicObject cfg = getRuleConfig();
		String msg;
		// When no mapping exists but default_value is set, this returns null and does not apply
		// the default itself.
		if (value == null && D.s(cfg.get("default_value")) == null) {
			msg = "源字段的值为\"" + param + "\"，到目标字段转换失败。\n" + "失败原因：常量转换规则的转换表中不存在源值为\"" + param + "\"的映射关系。\n"
					+ "解决办法：请通过\"数据集成-值转换规则\"菜单路径，打开值转换规则列表，使用编码\"" + D.s(cfg.get("number"))
					+ "\"过滤出本次转换失败的规则，在其转换表中维护源数据和目标数据的映射关系。";
			throw new IscBizException(msg);
		}
		return value == null ? null : dt.narrow(value);
	}

	@Override
	public boolean useDbCache() {
		return false;
	}

	@Override
	public boolean useRedisCache() {
		return false;
	}

}
