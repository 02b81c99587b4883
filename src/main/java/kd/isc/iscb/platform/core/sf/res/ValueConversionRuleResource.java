/*
 * Lets scripts call a value conversion rule as a one-argument function. Both the call and the
 * public convert method look up the source value, as a string, in the mapping identified by this
 * resource's id.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 值转换规则资源：在脚本中以 别名(源值) 调用，返回转换后的目标值
 */
public class ValueConversionRuleResource extends Resource {

	public ValueConversionRuleResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new NativeFunction() {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Zero or several arguments are rejected rather than ignored, since the rule
				// converts exactly one value.
				if (args.length != 1) {
					throw new IllegalArgumentException(ResManager.loadKDString("值转换规则函数只允许一个参数：需要转换的源值。",
							"ValueConversionRuleResource_0", "isc-iscb-platform-core"));
				}
				return convert(args[0]);
			}

			@Override
			public String name() {
				return ValueConversionRuleResource.this.name();
			}
		};
	}

	/** 按规则转换一个源值 */
	public Object convert(Object src) {
		return MapDataUtil.findMappingValue(getId(), D.s(src));
	}
}
