/*
 * Imports a migration package one record at a time and returns one result map per record, in input
 * order. Each JSON record is checked first: a referenced ($isref) resource that already exists is
 * reported as omitted. Any other record is imported on its own and reported as success, or as
 * failed with the cascaded error message, so one failure does not stop the rest.
 */
package kd.isc.iscb.platform.core.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ImportResourceUtil {

	public static List<Map<String, Object>> doImport(String dts) {
		//导入
		List<String> jsons = ImportDynamicObject.toList(dts);
		List<Map<String, Object>> result = new ArrayList<>(jsons.size());
		for (String dt : jsons) {
			ImportResponse response = executeImport(dt);
			result.add(response.toMap());
		}
		return result;
	}

	private static ImportResponse executeImport(String dt) {
		// 从迁移包取对应数据
		@SuppressWarnings("unchecked")
		Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dt);
		Object id = dtMap.get("$id");
		String entityName = dtMap.get("$entityname").toString();
		// $entityname and $isref must be present; a missing one throws here, outside the try, and
		// ends the whole doImport.
		boolean isref = (Boolean) dtMap.get("$isref");//是否关联
		String number = D.s(dtMap.get("number"));
		String name = D.s(dtMap.get("name"));

		boolean existed = DynamicObjectUtil.inDb(id, entityName);//判断该资源在系统内是否存在，即资源是否已存在

		// Main resources are imported even when they already exist; only referenced ones are
		// skipped.
		if (isref && existed) {
			// 判断导入方式：关联
			String omittedMsg = ResManager.loadKDString("该资源导入方式为“关联”模式，并且系统内已存在该资源，则忽略导入。",
					"ImportResourceUtil_0",
					"isc-iscb-platform-core");
			ImportResponse response = new ImportResponse(id, entityName, number, name, "omitted", isref);
			response.setOmittedMessage(omittedMsg);
			return response;
		} else {
			try {
				// Importing one record per call keeps an error confined to that record's response.
				ImportDynamicObject.innerImport(Collections.singletonList(dt));
				return new ImportResponse(id, entityName, number, name, "success", isref);
			} catch (Exception e) {
				ImportResponse response = new ImportResponse(id, entityName, number, name, "failed", isref);
				response.setError(StringUtil.getCascadeMessage(e));
				return response;
			}
		}
	}

}
