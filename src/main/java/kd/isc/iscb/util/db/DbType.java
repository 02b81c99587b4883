/*
 * Dialect contract: maps a Column to a target column type, quotes table and column names, adjusts
 * a source connection around large reads (setBigQuery before, unsetBigQuery after), and builds a
 * Table emptiness test query.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库方言：建表时的列类型、表名列名的引用写法、大数据量读取的连接设置、判断表是否为空的 SQL。
 */
public interface DbType {

	/**
	 * 在本数据库中建同样的列时使用的类型，如 VARCHAR(50)、NUMERIC(23,10)
	 */
	String getDataType(Column c);

	String qualifyTableName(String tableName);

	String qualifyColumnName(String columnName);

	char getQuotChar();

	/**
	 * 作为大数据量读取的源连接前调用（如关闭自动提交以使用游标分批读取）
	 */
	void setBigQuery(Connection src) throws SQLException;

	/**
	 * 大数据量读取结束后恢复连接设置
	 */
	void unsetBigQuery(Connection src) throws SQLException;

	/**
	 * 判断表是否为空的 SQL：有数据时返回一行
	 */
	String emtpyTableTestSQL(Table table);
}
