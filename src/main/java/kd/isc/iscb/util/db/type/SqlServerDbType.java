/*
 * SQL Server dialect with double-quote quoting and Unicode NCHAR/NVARCHAR up to the inherited 4000
 * limit. Unbounded text and binary use MAX types, timestamps use DATETIME2 and booleans use BIT.
 * The row check uses TOP 1.
 */
package kd.isc.iscb.util.db.type;

import kd.isc.iscb.util.db.Table;

/**
 * SQL Server：双引号引用名称（与连接的 getQuot 一致），NVARCHAR/NVARCHAR(MAX)/VARBINARY(MAX)，用 TOP 取首行。
 */
public class SqlServerDbType extends AbstractDbType {

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	protected String charType() {
		return "NCHAR";
	}

	@Override
	protected String varcharType() {
		return "NVARCHAR";
	}

	@Override
	protected String textType() {
		return "NVARCHAR(MAX)";
	}

	@Override
	protected String intType() {
		return "INT";
	}

	@Override
	protected String doubleType() {
		// FLOAT with no size is SQL Server's double-precision float.
		return "FLOAT";
	}

	@Override
	protected String booleanType() {
		return "BIT";
	}

	@Override
	protected String timestampType() {
		return "DATETIME2";
	}

	@Override
	protected String binaryType() {
		return "VARBINARY(MAX)";
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT TOP 1 1 FROM " + table.getQuotedName();
	}
}
