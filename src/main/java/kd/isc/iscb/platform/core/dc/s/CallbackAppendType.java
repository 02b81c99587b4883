/*
 * Each constant builds one piece of execution info for the extension-service callback from an
 * execution record. Each value is a distinct bit (1, 2, 4), so the constants can be combined into
 * one flag. Example: flag 5 selects execution and params, since 5 = 1 + 4. initAppendInfo returns
 * a map or a list, built either from the record itself or from a query keyed by the record's
 * primary key.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 执行实例完成后调用扩展服务时，可附带的执行信息，按位组合（回调参数 param2）
 */
public enum CallbackAppendType {
	/** 执行实例的状态与计数 */
	execution(1) {
		@Override
		public Object initAppendInfo(DynamicObject exe) {
			// LinkedHashMap keeps the fields in the listed order in the result.
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			for (String field : new String[] { "id", "number", "state", "total_count", "success_count", "failed_count",
					"ignored_count", "start_time", "end_time" }) {
				info.put(field, exe.get(field));
			}
			return info;
		}
	},
	/** 执行实例的失败日志（最多100条） */
	failed_logs(2) {
		@Override
		public Object initAppendInfo(DynamicObject exe) {
			// Reads only the logs of this execution with state F, ordered by created_time and
			// capped at 100 rows by the query's top argument.
			QFilter filter = new QFilter("data_copy_execution", "=", exe.getPkValue()).and("state", "=", "F");
			DynamicObjectCollection logs = QueryServiceHelper.query("isc_data_copy_exec_log", "id,judgefields,message",
					new QFilter[] { filter }, "created_time", 100);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(logs.size());
			for (DynamicObject log : logs) {
				// Only id, judgefields and message are copied, so the result holds plain maps
				// rather than query rows.
				Map<String, Object> item = new LinkedHashMap<String, Object>(4);
				item.put("id", log.get("id"));
				item.put("judgefields", log.get("judgefields"));
				item.put("message", log.get("message"));
				list.add(item);
			}
			return list;
		}
	},
	/** 执行实例的运行参数 */
	params(4) {
		@Override
		public Object initAppendInfo(DynamicObject exe) {
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			for (DynamicObject row : exe.getDynamicObjectCollection("params_entryentity")) {
				// If params_name repeats, the last row's value wins; an empty entry collection
				// gives an empty map.
				params.put(row.getString("params_name"), row.get("params_value"));
			}
			return params;
		}
	};

	private final int value;

	CallbackAppendType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public abstract Object initAppendInfo(DynamicObject execution);
}
