/*
 * Starts an event-type launch scheme from a script so that event data can be replayed. It checks
 * the four arguments, turns the column-to-value map into bracketed filter rows and validates the
 * trigger. Then, under the proxy user's request context, it creates an execution with those
 * filters. A synchronous call runs the execution and returns a summary map, while an asynchronous
 * call only starts it and returns its primary key.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 事件补偿工具函数
 *	根据提供的编码和参数来找到对应的启动方案执行
 * 1. 判断编码是否有效
 * 2. 构建过滤条件
 * 3. 新建方案执行实例
 * 4. 运行方案执行实例
 *
 */
public class StartEventDataCopy implements NativeFunction, Const{
	/**
	 * Keys of the params map handed to DataCopyTask.create: the flag marks that filter rows are
	 * supplied, and the items key carries the list built by buildFilterParam.
	 */
	private static final String FILTER_TAG = "$is_filter";
	private static final String FILTER_ITEMS = "$filter_items";

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// A null array or any count other than four skips this block and reaches the exception at
		// the end.
		if(args != null && args.length == 4){
			String triggerNumber = D.s(args[0]);
			Map<String, Object> param = checkParam(args, 1);
			String proxyUser = D.s(args[2]);
			boolean isSync = D.x(args[3]);

			DynamicObject trigger = DataCopyOpenApi.getTrigger(triggerNumber);

			//参数：预处理
			Map<String, Object> params = new HashMap<>();
			params.put(FILTER_TAG, Boolean.TRUE);
			List<Map<String, Object>> filterParam = buildFilterParam(param);
			params.put(FILTER_ITEMS, filterParam);

			// Validation runs before the context switch, so a non-event or disabled trigger is
			// rejected while the caller's context is still in place.
			checkValid(trigger, triggerNumber, filterParam);

			RequestContext current = RequestContext.get();
			RequestContext new_rc = null;
			try{
				//切换租户和用户信息
				new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);

				DynamicObject execution = DataCopyTask.create(trigger.getLong("id"), params, getType(isSync));

				if(isSync){
					int count = DataCopyTask.execute(execution);
					return getResult(triggerNumber, execution, count);
				} else {
					//只提交执行，不等待执行结果
					DataCopyTask.start(execution);

					// Asynchronous mode returns only the execution's primary key, which lets the
					// caller look up progress later.
					return execution.getPkValue();
				}
			} finally {
				//防止租户和用户信息被改变
				if (new_rc != null) {
					// Puts back the context captured before the switch, so the script's caller
					// keeps its own tenant and user after this function returns or throws.
					RequestContextCreator.restoreForMQ(current);
				}
			}

		}

		throw new IscBizException(ResManager.loadKDString("StartEventDataCopy函数需提供4个参数：启动方案编码、参数、代理用户、是否同步执行。", "StartEventDataCopy_0", "isc-iscb-platform-core"));

	}

	/**
	 * Each map entry becomes one filter row with its own brackets. A List value becomes an "in"
	 * comparison whose value is a quoted, bracketed string, so code=["A","B"] gives "['A','B']".
	 * Any other value is compared with "=" as given.
	 */
	private List<Map<String, Object>> buildFilterParam(Map<String, Object> param) {
		List<Map<String, Object>> filterParam = new ArrayList<>(param.size());
		for (Map.Entry<String, Object> filter : param.entrySet()) {
			Object value = filter.getValue();
			Map<String, Object> map = new HashMap<>();
			map.put("filter_left_bracket", '(');
			map.put("filter_column", filter.getKey());
			if (value instanceof List) {
				//数组
				Collection list = (Collection) value;

				map.put("filter_compare", "in");
				StringBuilder sb = new StringBuilder(list.size());
				sb.append('[');

				int i = 1;
				for (Object filterItem : list) {
					sb.append('\'');
					sb.append(filterItem);
					sb.append('\'');
					// i counts the item just appended, so a comma follows every item except the
					// last: with two items, 1<2 adds a comma and 2<2 does not.
					if (i++ < list.size()) {
						sb.append(',');
					}
				}

				sb.append(']');

				map.put("filter_value", sb.toString());

			} else {
				map.put("filter_compare", "=");
				map.put("filter_value", value);
			}

			map.put("filter_right_bracket", ')');
			filterParam.add(map);
		}
		return filterParam;
	}

	/**
	 * Accepts only a non-empty Map whose values are all List or String, matching the two cases
	 * buildFilterParam handles.
	 */
	private Map<String, Object> checkParam(Object[] args, int index) {
		Object param = args[index];

		if(param instanceof Map){

			Map<String, Object> paramMap = (Map<String, Object>)param;
			if (paramMap.isEmpty()) {
				throw new IllegalArgumentException(ResManager.loadKDString("调用事件补偿启动方案的参数要求是Map类型，但实际提供的参数是空map", "StartEventDataCopy_1", "isc-iscb-platform-core"));
			}

			for (Map.Entry<String, Object> filter : paramMap.entrySet()) {
				Object value = filter.getValue();
				if (!(value instanceof List) && !(value instanceof String)) {
					throw new IllegalArgumentException(String.format(
							ResManager.loadKDString("调用事件补偿启动方案的参数过滤值要求是String或者数组，但实际提供的过滤参数的类型是：%s", "StartEventDataCopy_7", "isc-iscb-platform-core")
							, value.getClass().getSimpleName()));
				}
			}

			return paramMap;

		}
		throw new IllegalArgumentException(String.format(
				ResManager.loadKDString("调用事件补偿启动方案的参数要求是Map类型，但实际提供的参数是：%s", "StartEventDataCopy_8", "isc-iscb-platform-core")
				,param));

	}

	/**
	 * Built only after execute returns normally, so success is always TRUE here, and total_count
	 * is the count that execute reported.
	 */
	private static Map<String, Object> getResult(String triggerNumber, DynamicObject execution, int count) {
		HashMap<String, Object> result = new HashMap<>();
		result.put("trigger_number", triggerNumber);
		result.put("execution_id", execution.get("id"));
		result.put("execution_number", execution.get("number"));
		result.put("execution_state", execution.get("state"));
		result.put("success", Boolean.TRUE);
		result.put("total_count", count);
		return result;
	}

	/**
	 * Only triggers whose trigger_type is "event" pass. A disabled trigger is rejected only while
	 * the application's enable control is switched on.
	 */
	private void checkValid(DynamicObject trigger, String triggerNumber, List<Map<String, Object>> filterParam) {
		if(!"event".equals(trigger.getString("trigger_type"))){
			throw new IscBizException(ResManager.loadKDString("启动方案补偿函数：StartEventDataCopy 仅支持事件触发类型的启动方案", "StartEventDataCopy_4", "isc-iscb-platform-core"));
		}

		if(!D.x(trigger.getString("enable")) && AppParameterServiceHelper.isEnableControl()){
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案：%s未启用，请启用后再执行补偿", "StartEventDataCopy_9", "isc-iscb-platform-core"), triggerNumber));
		}
	}

	/**
	 * The init type records whether the execution was created by a synchronous or an asynchronous
	 * script call.
	 */
	private DataCopyTask.InitType getType(boolean isSync) {
		return isSync ? DataCopyTask.InitType.SCRIPT_SYNC : DataCopyTask.InitType.SCRIPT_ASYN;
	}


	@Override
	public String name() {
		return "StartEventDataCopy";
	}

}
