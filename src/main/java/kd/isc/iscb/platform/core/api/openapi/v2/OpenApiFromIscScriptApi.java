/*
 * Fills the open-platform service's body and response entries from an integration API's inputs and
 * outputs rows. Each row's field path uses dots for nesting and becomes one entry with a new id.
 * The entry's level comes from the dot count. Its parent id is looked up among the entries already
 * added in the same pass, so a parent row must come before its children for the link to be made.
 * Both entry collections are cleared first, so each build replaces the earlier entries rather than
 * appending to them.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 对应API类型：
 * 自定义API（按API定义的输入、输出参数发布）
 *
 */
public class OpenApiFromIscScriptApi extends OpenApiVersion2Builder {

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
		inputEntries.clear();
		Map<String, Long> ids = new HashMap<String, Long>();
		for (DynamicObject input : api.getDynamicObjectCollection("inputs")) {
			String path = input.getString("input_field");
			// Rows without a field path are skipped and record no id, so any children they have
			// attach at the top level.
			if (path == null) {
				continue;
			}
			OpenApiField field = new OpenApiField(lastName(path), input.getString("input_description"),
					input.getString("input_data_type"), input.getBoolean("input_is_array"), input.getBoolean("required"));
			long id = IscApiUtil.getId();
			IscApiUtil.addInputField(inputEntries, parentId(path, ids), id, level(path), field);
			// Recorded under the full path so that later child rows can find this id as their
			// parent.
			ids.put(path, id);
		}
		return inputEntries;
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
		outputEntries.clear();
		Map<String, Long> ids = new HashMap<String, Long>();
		for (DynamicObject output : api.getDynamicObjectCollection("outputs")) {
			String path = output.getString("output_field");
			if (path == null) {
				continue;
			}
			OpenApiField field = new OpenApiField(lastName(path), output.getString("output_description"),
					output.getString("output_data_type"), output.getBoolean("output_is_array"), false);
			long id = IscApiUtil.getId();
			IscApiUtil.addOutputField(outputEntries, parentId(path, ids), id, level(path), field);
			ids.put(path, id);
		}
		return outputEntries;
	}

	// 参数名形如 a.b 时为 a 的下级参数
	private static long parentId(String path, Map<String, Long> ids) {
		int i = path.lastIndexOf('.');
		if (i < 0) {
			// Zero is the top-level parent id; for example, a.b.c looks up a.b, and if a.b has no
			// recorded id it also gets 0.
			return 0L;
		}
		Long id = ids.get(path.substring(0, i));
		return id == null ? 0L : id;
	}

	private static int level(String path) {
		// For example, a gives 1, a.b gives 2 and a.b.c gives 3.
		int level = 1;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '.') {
				level++;
			}
		}
		return level;
	}

	private static String lastName(String path) {
		// With no dot, lastIndexOf returns -1, so the whole path comes back; a.b.c gives c.
		return path.substring(path.lastIndexOf('.') + 1);
	}
}
