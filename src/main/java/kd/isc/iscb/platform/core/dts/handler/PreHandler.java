package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

/**
 * 方案导入前（及导出时查找间接引用）的处理器，各方法默认不做处理
 */
public interface PreHandler {

	/**
	 * 处理导入的数据（动态对象转成的map）
	 */
	default void handle(Map<String, Object> data, EntityType entityType) {
		// 默认按导入数据原样入库
	}

	/**
	 * 处理数据库中已存在、即将被导入数据覆盖的对象
	 */
	default void handle(DynamicObject o) {
		// 默认无需处理
	}

	/**
	 * 导出时取间接引用的对象
	 *
	 * @param parent  引用方单据的键（实体名,主键）
	 * @param current 明细行
	 * @return 被引用的对象，没有则返回null
	 */
	default DynamicObject getIndirectRef(String parent, DynamicObject current) {
		// Returning null means the detail row has no indirect reference to export.
		return null;
	}
}
