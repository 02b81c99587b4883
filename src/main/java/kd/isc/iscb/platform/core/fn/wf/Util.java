/*
 * Turns the bill-ID script argument of the workflow functions into a list of strings, and throws
 * NullPointerException for a null argument or a null ID.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;

final class Util {
	static List<String> getIdList(Object uncertainedValue) {
		if (uncertainedValue == null)
			throw new NullPointerException(ResManager.loadKDString("第4个参数单据ID不可为空值。", "Util_18", "isc-iscb-platform-core", new Object[0]));
		// A collection is converted element by element through D.s, keeping its iteration order;
		// any element that yields null aborts the whole call.
		if (uncertainedValue instanceof Collection) {
			Collection<?> c = (Collection<?>) uncertainedValue;
			List<String> idList = new ArrayList<String>(c.size());
			for (Object v : c) {
				String id = D.s(v);
				if (id != null) {
					idList.add(id);
					continue;
				}
				throw new NullPointerException(ResManager.loadKDString("第4个参数单据ID列表中不可包含空值。", "Util_19", "isc-iscb-platform-core", new Object[0]));
			}
			return idList;
		}
		// Any value that is not a collection becomes an immutable one-element list.
		String id = D.s(uncertainedValue);
		if (id != null)
			return Collections.singletonList(id);
		throw new NullPointerException(ResManager.loadKDString("第4个参数单据ID不可为空值。", "Util_18", "isc-iscb-platform-core", new Object[0]));
	}
}
