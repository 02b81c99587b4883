/*
 * Base for table-like structures. The constructor builds an ordered, immutable column list and two
 * lookups, one exact and one lowercase. Subclasses supply the name, the SQL reference and the
 * primary key name, and getPrimaryKey resolves that name through the lookups.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据结构（表或查询）：有序的列、主键列、SQL 中引用它的名称。
 */
public abstract class Schema {

	private final List<Column> fields;
	private final Map<String, Column> index;
	private final Map<String, Column> lowerIndex;

	protected Schema(List<Column> fields) {
		// Copies the caller's list, so later changes to it do not affect this schema.
		this.fields = Collections.unmodifiableList(new ArrayList<Column>(fields));
		this.index = new HashMap<String, Column>(fields.size() * 2);
		this.lowerIndex = new HashMap<String, Column>(fields.size() * 2);
		for (Column c : fields) {
			index.put(c.getName(), c);
			// Names that differ only in case share a lowercase key and the later column wins, e.g.
			// "Id" then "ID" both map "id" to ID; the exact lookup still tells them apart.
			lowerIndex.put(c.getName().toLowerCase(), c);
		}
	}

	/**
	 * 名称（表名，或查询的引用写法）
	 */
	public abstract String getName();

	/**
	 * SQL 中引用该结构的写法，如 "T_XXX" 或 (select ...) ISC_VIEW
	 */
	public abstract String getQuotedName();

	/**
	 * 主键列名，无主键或联合主键时返回 null
	 */
	public abstract String getPrimaryKeyName();

	public int getFieldCount() {
		return fields.size();
	}

	public Column getField(int i) {
		return fields.get(i);
	}

	/**
	 * 按名称找列（先精确匹配，再忽略大小写），不存在时返回 null
	 */
	public Column findField(String name) {
		if (name == null) {
			return null;
		}
		// Exact lookup comes first, so a name that differs only in case from another column still
		// finds its own column.
		Column c = index.get(name);
		if (c == null) {
			c = lowerIndex.get(name.toLowerCase());
		}
		return c;
	}

	public boolean hasField(String name) {
		return findField(name) != null;
	}

	/**
	 * 按名称取列，不存在时报错
	 */
	public Column getField(String name) {
		Column c = findField(name);
		if (c == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("字段（%s）不存在！", "GeneralSchema_2", "isc-iscb-util"), name));
		}
		return c;
	}

	/**
	 * 单字段主键列，无主键或联合主键时返回 null
	 */
	public Column getPrimaryKey() {
		String pk = getPrimaryKeyName();
		// Throws IscBizException when the key name is not a column.
		return pk == null ? null : getField(pk);
	}

	public String getRemark() {
		return null;
	}

	@Override
	public String toString() {
		return getQuotedName();
	}
}
