/*
 * Script function encode taking one argument. Its static encode is shared with the Encode
 * aggregation, and a value for which D.s gives null returns null.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.StandardCharsets;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 encode(文本)：把文本（UTF-8）编码为 Base64
 */
public class EncodeFunction implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length != 1) {
			throw new IllegalArgumentException(ResManager.loadKDString("encode 函数只有一个参数：要编码的文本。",
					"EncodeFunction_0", "isc-iscb-platform-core", new Object[0]));
		}
		return encode(args[0]);
	}

	static String encode(Object value) {
		String s = D.s(value);
		if (s == null) {
			return null;
		}
		// The text is turned into UTF-8 bytes before encoding, and the encoded bytes are read back
		// as US-ASCII text.
		return new String(Base64.encode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
	}

	@Override
	public String name() {
		return "encode";
	}
}
