/*
 * Declares database error message constants keyed DatabaseError_0 to DatabaseError_6 in
 * declaration order. Each one wraps a Chinese template, its key and the isc-iscb-util project name
 * in a MultiLangEnumBridge, along with DatabaseError.class. Every template has exactly one %s
 * argument, filled in by the caller.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据库访问错误资源
 */
public interface DatabaseError extends ResourceBundle {
	X META_QUERY_FAILURE = new X(new MultiLangEnumBridge("查询数据库元数据失败，原因是：%s", "DatabaseError_0", "isc-iscb-util"), DatabaseError.class);
	X SQL_QUERY_FAILURE = new X(new MultiLangEnumBridge("执行SQL查询失败，原因是：%s", "DatabaseError_1", "isc-iscb-util"), DatabaseError.class);
	X RESULT_SET_READ_FAILURE = new X(new MultiLangEnumBridge("读取查询结果失败，原因是：%s", "DatabaseError_2", "isc-iscb-util"), DatabaseError.class);
	X TRANS_COMMIT_FAILURE = new X(new MultiLangEnumBridge("事务提交失败，原因是：%s", "DatabaseError_3", "isc-iscb-util"), DatabaseError.class);
	X TRANS_ROLLBACK_FAILURE = new X(new MultiLangEnumBridge("事务回滚失败，原因是：%s", "DatabaseError_4", "isc-iscb-util"), DatabaseError.class);
	X TRANS_MODE_FAILURE = new X(new MultiLangEnumBridge("设置事务模式失败，原因是：%s", "DatabaseError_5", "isc-iscb-util"), DatabaseError.class);
	E PREPARED_STATEMENT_FAILURE = new E(new MultiLangEnumBridge("SQL语句预编译失败：%s", "DatabaseError_6", "isc-iscb-util"), DatabaseError.class);
}
