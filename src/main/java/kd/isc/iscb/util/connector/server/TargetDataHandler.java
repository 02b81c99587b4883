package kd.isc.iscb.util.connector.server;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.Response;

/**
 * 目标数据处理类：由用户实现，代替默认的保存逻辑把一条数据写入目标系统
 */
public interface TargetDataHandler {

	/**
	 * @param data        要写入的数据（分录为 List）
	 * @param judgeFields 候选键："$" 为主表，其余键为分录标识
	 * @param proxy_user  代理用户
	 */
	Response exec(ConnectorContext ctx, Map<String, Object> data, Map<String, List<String>> judgeFields,
			String proxy_user);
}
