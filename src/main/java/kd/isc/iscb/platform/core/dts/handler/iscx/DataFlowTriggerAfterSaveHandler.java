/*
 * After a record is saved, enables it through a DataFlowTriggerEnabler when its "enable" field
 * reads "1". The implementation class is created by reflection on first use and cached in a static
 * field shared by all instances.
 */
package kd.isc.iscb.platform.core.dts.handler.iscx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandler;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class DataFlowTriggerAfterSaveHandler implements AfterSaveHandler {
	/**
	 * Null until the first enabled record is handled.
	 */
	private static DataFlowTriggerEnabler impl;

	@Override
	public void handle(DynamicObject obj) {
		// Any other value, including null, leaves the record untouched.
		if ("1".equals(obj.getString("enable"))) {
			getImpl().enable(obj.getLong("id"));
		}
	}

	private static DataFlowTriggerEnabler getImpl() {
		if (impl == null) {
			String className = "kd.isc.iscx.opplugin.runtime.DataFlowTriggerEnablerImpl";
			impl = ReflectionUtil.newInstance(className);
	    }

		return impl;
	}

}
