/*
 * Rules double as script functions named by their config number. A script call takes its first
 * argument as the source value and runs it through ValueConversionRuleFactory.run with a null
 * first argument. An empty-string result is returned to the script as null.
 */
package kd.isc.iscb.platform.core.vc;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 值转换规则：把源系统的值转换为目标系统的值。
 * 同时是脚本函数，在转换脚本中以规则编码为函数名调用，如 VC001(value)。
 */
public interface ValueConversionRule extends NativeFunction {

	DynamicObject getRuleConfig();

	ConnectionWrapper getSourceConnection();

	ConnectionWrapper getTargetConnection();

	/** 执行转换，找不到对应的值时返回null */
	Object cast(String src);

	/** 转换结果是否缓存到数据库 */
	boolean useDbCache();

	/** 转换结果是否缓存到分布式缓存 */
	boolean useRedisCache();

	@Override
	default String name() {
		return getRuleConfig().getString("number");
	}

	/** 脚本调用：第一个参数为源值，按规则的默认值设置处理空结果 */
	@Override
	default Object call(ScriptContext ctx, Object[] args) {
		// A call with no arguments converts a null source value; arguments after the first are
		// ignored.
		String value = args.length == 0 ? null : D.s(args[0]);
		Object v = ValueConversionRuleFactory.run(null, this, value);
		// An empty-string result becomes null for the script caller; other results, including
		// null, pass through.
		return "".equals(v) ? null : v;
	}
}
