package kd.isc.iscb.util.connector;

/**
 * 对数据表的操作
 */
public enum TableAction {
	/** 保存：不存在则新增，存在则更新 */
	_SAVE,
	/** 仅新增 */
	_INSERT,
	/** 仅更新 */
	_UPDATE,
	/** 删除 */
	_DELETE,
	/** 批量合并写入（数据库的 upsert） */
	_UPSERT;

	/**
	 * 按名称查找，不是表操作时返回 null
	 */
	public static TableAction find(String name) {
		if (name == null) {
			return null;
		}
		for (TableAction a : values()) {
			// The match is exact and case-sensitive, including the leading underscore: "_SAVE" is
			// found, "save" gives null.
			if (a.name().equals(name)) {
				return a;
			}
		}
		return null;
	}
}
