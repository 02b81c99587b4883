/*
 * Oracle dialect with double-quote quoting and VARCHAR2 up to the inherited 4000 limit. Integer
 * types map to fixed-digit NUMBER, large values to CLOB and BLOB, booleans to NUMBER(1) and TIME
 * columns to DATE. The row check filters with ROWNUM.
 */
package kd.isc.iscb.util.db.type;

import kd.isc.iscb.util.db.Table;

/**
 * Oracle：双引号引用名称，VARCHAR2/NUMBER/CLOB/BLOB，用 ROWNUM 取首行。
 */
public class OracleDbType extends AbstractDbType {

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	protected String varcharType() {
		return "VARCHAR2";
	}

	@Override
	protected String textType() {
		return "CLOB";
	}

	@Override
	protected String bigintType() {
		return "NUMBER(19)";
	}

	@Override
	protected String intType() {
		return "NUMBER(10)";
	}

	@Override
	protected String smallintType() {
		return "NUMBER(5)";
	}

	@Override
	protected String decimalType(int precision, int scale) {
		if (precision <= 0 || precision > 38) {
			return "NUMBER";
		}
		return "NUMBER(" + precision + "," + Math.max(scale, 0) + ")";
	}

	@Override
	protected String doubleType() {
		return "BINARY_DOUBLE";
	}

	@Override
	protected String booleanType() {
		return "NUMBER(1)";
	}

	@Override
	protected String timeType() {
		return "DATE";
	}

	@Override
	protected String binaryType() {
		return "BLOB";
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT 1 FROM " + table.getQuotedName() + " WHERE ROWNUM<=1";
	}
}
