package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * md5i64：取值文本 MD5 的前 64 位作为长整数
 */
public class ToMd5I64 extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		String s = D.s(value);
		return s == null ? null : Hash.md5i64(s.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public RunAt runAt() {
		return RunAt.WITHOUT_VALUE_CONVER;
	}
}
