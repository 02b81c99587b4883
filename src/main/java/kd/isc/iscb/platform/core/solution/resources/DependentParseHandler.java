package kd.isc.iscb.platform.core.solution.resources;

import java.util.Map;

/**
 * 解析方案包资源依赖时，处理明细中间接存在的引用
 */
public interface DependentParseHandler {

	/**
	 * @param parent  引用方资源的键（实体名,主键）
	 * @param data    明细行数据
	 * @param mapping 方案包内的资源
	 * @return 被引用资源的内容，没有则返回空map
	 */
	Map<String, Object> getIndirectRef(String parent, Map<String, Object> data, ResourceMapping mapping);
}
