/*
 * Extracts the first table name from SQL text with a regular expression.
 */
package kd.isc.iscb.util.connector.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 连接器服务端的SQL工具
 */
public class Util {

	/**
	 * Case-insensitive match on the whole word from, update or into, followed by whitespace and an
	 * identifier that may contain dots, $ or @. For example, select a from dbo.T1 where yields
	 * dbo.T1.
	 */
	private static final Pattern TABLE = Pattern.compile("\\b(?:from|update|into)\\s+([A-Za-z_][\\w.$@]*)",
			Pattern.CASE_INSENSITIVE);

	/** SQL中第一个表名（FROM/UPDATE/INTO 之后），找不到时返回null */
	public static String getTableName(String sql) {
		Matcher m = TABLE.matcher(sql);
		return m.find() ? m.group(1) : null;
	}
}
