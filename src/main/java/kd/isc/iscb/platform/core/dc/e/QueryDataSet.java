/*
 * Script function query_data_set: it checks that it got a connection wrapper and SQL text. It then
 * collects the remaining arguments into a parameter list through getParams and returns the
 * connection's query result.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 query_data_set(连接, SQL, 参数...)：在数据源连接上执行查询，返回逐行读取的结果集（不整体载入内存），
 * 可直接作为来源数据查询脚本的结果。
 */
public class QueryDataSet implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// At least two arguments are required: the first must be a ConnectionWrapper and the
		// second a String.
		if (args.length < 2 || !(args[0] instanceof ConnectionWrapper) || !(args[1] instanceof String)) {
			throw new IscBizException(ResManager.loadKDString("query_data_set 的参数应为（连接, SQL, 参数...）。",
					"QueryDataSet_0", "isc-iscb-platform-core", new Object[0]));
		}
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String sql = (String) args[1];
		return cn.executeQuery(sql, getParams(args), null);
	}

	private static List<Object> getParams(Object[] args) {
		List<Object> params = new ArrayList<Object>();
		// A single third argument that is a collection or array is expanded, so (cn, sql, [1, 2])
		// gives [1, 2], the same as (cn, sql, 1, 2). With four or more arguments every value from
		// index 2 is taken as is, so a list there stays one parameter.
		if (args.length == 3 && args[2] instanceof Collection) {
			params.addAll((Collection<?>) args[2]);
		} else if (args.length == 3 && args[2] instanceof Object[]) {
			for (Object o : (Object[]) args[2]) {
				params.add(o);
			}
		} else {
			for (int i = 2; i < args.length; i++) {
				params.add(args[i]);
			}
		}
		return params;
	}

	@Override
	public String name() {
		return "query_data_set";
	}
}
