/*
 * Picks one element out of an array of values by a 1-based position written in the aggregation
 * text, counting back from the end when the position is negative.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 序号从1开始，负值则反向取
 * 
 */
public class Indexer implements Aggregation {

	private int index;

	public Indexer(String aggr) {
		// The first and last characters of the text are dropped, and the rest is passed to D.i to
		// get the index.
		index = D.i(aggr.substring(1, aggr.length() - 1));
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		Object[] values = (Object[]) value;
		if (index > 0) {
			return index <= values.length ? values[index - 1] : null;
		} else if (index < 0) {
			// For -1 on a 3-element array, i = 3 + (-1) = 2, which is the last element; -4 gives i
			// = -1 and so null.
			int i = values.length + index;
			return i >= 0 ? values[i] : null;
		} else {
			throw new IscBizException(ResManager.loadKDString("序号不可设置为0。正确的设置是：第一行设置为[1]，最后一行设置为[-1]，其他依次类推。", "Indexer_0", "isc-iscb-platform-core"));
		}
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}
}
