package kd.isc.iscb.platform.core.dc.e.v.a;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.s.IDUtil;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;

/**
 * to_eas_id(BOS类型)：由值确定地生成 EAS 的 BOSUuid，BOS类型为8位十六进制
 */
public class ToEasID extends AbstractParser {

	private final byte[] bostype;

	public ToEasID(String aggr/* to_eas_id(xxx) */, String property) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		String type = aggr.substring(i + 1, j).trim();
		try {
			this.bostype = Hex.decode(type);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）的聚合运算“%2$s”中BOS类型不正确。",
					"ToEasID_0", "isc-iscb-platform-core", new Object[0]), property, aggr), e);
		}
	}

	@Override
	protected Object parse(Object value) {
		return IDUtil.newBOSID(value, bostype);
	}

	@Override
	public RunAt runAt() {
		return RunAt.WITHOUT_VALUE_CONVER;
	}
}
