package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.isc.iscb.util.connector.s.IDUtil;

/**
 * to_long_id：由值确定地生成苍穹的长整型 id
 */
public class ToLongID extends AbstractParser {

	@Override
	protected Object parse(Object value) {
		return IDUtil.newIerpID(value);
	}
}
