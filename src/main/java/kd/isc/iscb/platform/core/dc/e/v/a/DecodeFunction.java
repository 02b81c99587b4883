/*
 * Script function decode taking one argument. Its static decode is shared with the Decode
 * aggregation, and a value for which D.s gives null returns null.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.StandardCharsets;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 decode(Base64文本)：把 Base64 解码为文本（UTF-8）
 */
public class DecodeFunction implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length != 1) {
			throw new IllegalArgumentException(ResManager.loadKDString("decode 函数只有一个参数：要解码的Base64文本。",
					"DecodeFunction_0", "isc-iscb-platform-core", new Object[0]));
		}
		return decode(args[0]);
	}

	static String decode(Object value) {
		String s = D.s(value);
		if (s == null) {
			return null;
		}
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
		// The bytes are read as UTF-8, so invalid sequences become replacement characters rather
		// than errors.
		return new String(java.util.Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}

	@Override
	public String name() {
		return "decode";
	}
}
