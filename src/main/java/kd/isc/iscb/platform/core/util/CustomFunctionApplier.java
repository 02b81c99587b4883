/*
 * Compiles a script with custom functions bound under names read from one entry collection of a
 * record. The record is loaded from cache by pk and entity, and each entry row referencing a
 * custom_function adds one name-to-function pair to a map that IscScript.compile receives with the
 * script text. Rows whose res_category is set to anything other than isc_custom_function are
 * skipped, while rows of entries without that property are not filtered. A missing record or entry
 * property still compiles the script, with an empty function map.
 */
package kd.isc.iscb.platform.core.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * 编译脚本时引入对象上配置的自定义函数：分录中每行引用一个自定义函数（custom_function），
 * 在脚本中以函数别名（function_number，未填时为函数编码）调用
 */
public class CustomFunctionApplier {

	public static Script compileWithCustomFunctions(String script, Object pk, String entity, String entryName) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
		Map<String, Object> ctx = new HashMap<String, Object>();
		if (obj != null && obj.containsProperty(entryName)) {
			for (DynamicObject entry : obj.getDynamicObjectCollection(entryName)) {
				DynamicObject fn = entry.getDynamicObject("custom_function");
				if (fn == null) {
					continue;
				}
				String category = entry.containsProperty("res_category") ? D.s(entry.get("res_category")) : null;
				if (category != null && !"isc_custom_function".equals(category)) {
					continue;
				}
				// Alias is function_number when D.s yields non-null, else the function's own
				// number; a later row with the same alias replaces the earlier one in the map.
				String alias = D.s(entry.get("function_number"));
				if (alias == null) {
					alias = fn.getString("number");
				}
				ctx.put(alias, ScriptFunctionManager.getFunction(fn.getLong("id")));
			}
		}
		return IscScript.compile(script, ctx);
	}
}
