/*
 * Script function "calc_eas_pwd": requires exactly two arguments, a source string and an algorithm
 * name, rejects either when D.s gives null, and returns what Util.encryptStr produces from them.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CalcEasPwd implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Assert.notNull(args, ResManager.loadKDString("calc_eas_pwd函数参数不能为空", "CalcEasPwd_0", "isc-iscb-platform-core", new Object[0])); // calc_eas_pwd函数参数不能为空
		
		// Both values are asserted present before anything is passed to Util.encryptStr.
		Assert.isTrue(args.length == 2,
				String.format(ResManager.loadKDString("calc_eas_pwd的函数参数个数不对，应为2个，而实际个数为:%s"
						, "CalcEasPwd_4", "isc-iscb-platform-core", new Object[0])
						, args.length)); //calc_eas_pwd的函数参数个数不对，应为2个，而实际个数为:%s
		
		// 源字符串
		String sourceStr = D.s(args[0]);
		Assert.notNull(sourceStr, ResManager.loadKDString("源字符串不能为空", "CalcEasPwd_2", "isc-iscb-platform-core", new Object[0])); //源字符串不能为空
		
		// 加密算法
		final String algorithm = D.s(args[1]);
		Assert.notNull(algorithm, ResManager.loadKDString("加密算法不能为空", "CalcEasPwd_3", "isc-iscb-platform-core", new Object[0])); //加密算法不能为空
		
		return Util.encryptStr(sourceStr, algorithm);
	}

	@Override
	public String name() {
		return "calc_eas_pwd";
	}

}
