/*
 * Reuses the consistency comparison but replaces the field-by-field check with a script. The
 * scheme's expression is compiled once in init, after the parent has opened the source reader. It
 * is then evaluated for each found target with src, tar and exp bound.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * 自定义对比：目标单是否与源单一致由对比方案的表达式（ts_expr）判断，
 * 表达式可使用 src（源单）、tar（目标单）、exp（源单转换后的期望目标数据），返回 true 表示一致
 */
public class CustomStrategy extends CheckConsistencyStrategy {
	private Script script;

	@Override
	public void init(DataCompInput input) {
		super.init(input);
		this.script = Script.compile(input.getParam().getTsExpress());
	}

	@Override
	protected boolean isSame(Map<String, Object> src, Map<String, Object> tar, Map<String, Object> expTar) {
		Map<String, Object> ctx = new LinkedHashMap<String, Object>(4);
		ctx.put("src", src);
		ctx.put("tar", tar);
		ctx.put("exp", expTar);
		Object result = script.eval(ctx);
		// A null or non-Boolean result throws. Inside compare, this counts the row as failed and
		// ends the comparison.
		if (result instanceof Boolean) {
			return (Boolean) result;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("对比表达式（%1$s）的结果（%2$s）不是布尔值。",
				"CustomStrategy_0", "isc-iscb-platform-core", new Object[0]), input.getParam().getTsExpress(), result));
	}
}
