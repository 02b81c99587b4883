/*
 * PostgreSQL dialect that never quotes names; its blank quote character also makes the inherited
 * quote() return names unchanged.
 */
package kd.isc.iscb.util.db.type;

/**
 * 苍穹当前库（PostgreSQL）：表名列名按原样书写，不加引号（与当前库连接的 getQuot 一致）。
 */
public class CurrentPgSqlDbType extends PostgreSqlDbType {

	@Override
	public char getQuotChar() {
		return ' ';
	}

	@Override
	public String qualifyTableName(String tableName) {
		return tableName;
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return columnName;
	}
}
