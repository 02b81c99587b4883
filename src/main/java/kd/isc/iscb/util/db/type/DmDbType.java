/*
 * Keeps the Oracle dialect's quoting, CLOB/BLOB types and NUMBER decimals, but uses plain integer,
 * double, BIT and TIME type names and checks for a first row with TOP 1 instead of ROWNUM.
 */
package kd.isc.iscb.util.db.type;

import kd.isc.iscb.util.db.Table;

/**
 * 达梦：兼容 Oracle 的类型，用 TOP 取首行。
 */
public class DmDbType extends OracleDbType {

	@Override
	protected String varcharType() {
		return "VARCHAR";
	}

	@Override
	protected String bigintType() {
		return "BIGINT";
	}

	@Override
	protected String intType() {
		return "INT";
	}

	@Override
	protected String smallintType() {
		return "SMALLINT";
	}

	@Override
	protected String doubleType() {
		return "DOUBLE";
	}

	@Override
	protected String booleanType() {
		return "BIT";
	}

	@Override
	protected String timeType() {
		return "TIME";
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT TOP 1 1 FROM " + table.getQuotedName();
	}
}
