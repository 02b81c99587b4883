/*
 * After an imported integration scheme has been saved, finds the enabled event start schemes that
 * use it and re-attaches each one's events. loadEnabledEventTriggers is shared with
 * DataCopySchemaPreHandler, which detaches the same triggers before the overwrite, so the two
 * handlers bracket the save.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 集成方案导入保存后，为引用它的已启用事件启动方案重新挂载事件
 */
public class DataCopySchemaAfterSaveHandler implements AfterSaveHandler {
	private static Log logger = LogFactory.getLog(DataCopySchemaAfterSaveHandler.class);

	@Override
	public void handle(DynamicObject o) {
		for (DynamicObject trigger : loadEnabledEventTriggers(o.getPkValue())) {
			// Each trigger has its own try, so a failure is logged with both numbers and the
			// remaining triggers are still attached.
			try {
				DataCopyTaskUtil.attachEvents(trigger);
			} catch (Throwable e) {
				String info = String.format(ResManager.loadKDString("在导入编码为（%1$s）的集成方案时，启动方案（%2$s）挂载事件失败。原因：%3$s",
						"DataCopySchemaAfterSaveHandler_0", "isc-iscb-platform-core"), o.get("number"), trigger.get("number"),
						ShowStackTraceUtil.getErrorMsg(e));
				logger.error(info, e);
			}
		}
	}

	static DynamicObject[] loadEnabledEventTriggers(Object schemaId) {
		QFilter filter = new QFilter("data_copy", "=", schemaId).and("trigger_type", "=", "event");
		// The first load reads only id and enable for the filter; triggers that pass are reloaded
		// in full for attach and detach.
		DynamicObject[] list = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id,enable", new QFilter[] { filter });
		List<DynamicObject> triggers = new ArrayList<DynamicObject>(list.length);
		for (DynamicObject o : list) {
			if (D.x(o.get("enable"))) {
				triggers.add(BusinessDataServiceHelper.loadSingle(o.getPkValue(), "isc_data_copy_trigger"));
			}
		}
		// Returns an empty array, not null, when no enabled event trigger references the scheme.
		return triggers.toArray(new DynamicObject[triggers.size()]);
	}
}
