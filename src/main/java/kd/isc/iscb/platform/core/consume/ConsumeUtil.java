/*
 * Builds titles for resource consumption records from a prefix, the resource's number and name in
 * full-width brackets, and the name of the field holding the script, then passes the result with a
 * limit of 400 to StringUtil.trim.
 */
package kd.isc.iscb.platform.core.consume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源消耗记录的辅助方法
 */
public class ConsumeUtil {

	private static final int MAX_TITLE_LENGTH = 400;

	/**
	 * 生成资源中某个脚本的消耗记录标题，如“【转换脚本】：方案编码（方案名称）.mapping_script”
	 *
	 * @param schema 资源（如集成方案）
	 * @param field 脚本所在的字段
	 * @param prefix 标题前缀
	 */
	public static String innerGetTitle(DynamicObject schema, String field, String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		if (schema != null) {
			// A null schema is allowed; the title then holds only the prefix followed by ".field".
			sb.append(schema.get("number")).append('（').append(schema.get("name")).append('）');
		}
		sb.append('.').append(field);
		return StringUtil.trim(sb.toString(), MAX_TITLE_LENGTH);
	}
}
