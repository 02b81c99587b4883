/*
 * Replays an event-triggered service flow from a script. Under the proxy user's context it loads
 * the cached flow schema and checks that the flow exists, is event-started, released and enabled.
 * It then queries the starter's business entity for exactly one record matching equality filters
 * built from the argument map. That record becomes the starter variable: a synchronous call
 * creates and runs a process instance and returns its output, while an asynchronous call hands the
 * record to ServiceFlowGenerator.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.ServiceFlowApiDispatcher;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 事件补偿服务流程工具函数
 * 1. 判断编码是否有效
 * 2. 构建过滤条件
 * 3. 查询事件数据
 * 4. 作为入参，同步执行流程或提交生成流程实例
 *
 */
public class StartEventServiceFlow implements NativeFunction, Const{

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// A null array or any count other than four falls through to the exception at the end.
		if(args != null && args.length == 4){
			String flowNumber = D.s(args[0]);
			Map<String, Object> filterMap = checkParam(args, 1);
			String proxyUser = D.s(args[2]);
			boolean isSync = D.x(args[3]);

			RequestContext current = RequestContext.get();
			RequestContext new_rc = null;
			try{
				//切换租户和用户信息
				new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);

				// The schema is looked up after the context switch, so the lookup and every later
				// query run as the proxy user's tenant and user.
				ServiceFlow serviceFlow = ServiceFlow.getSchema(flowNumber);// 缓存中查找
				checkValid(serviceFlow, flowNumber);

				// flowId is the service flow's own primary key and is used for license checks and
				// asynchronous generation. The released flow id selects the flow definition that
				// is parsed and run.
				long flowId = D.l(serviceFlow.getFlow().getPkValue());
				Flow flow = ServiceFlowParser.getFlow(serviceFlow.getReleasedFlowId());
				// The cast relies on checkValid having confirmed init_mode is EVENT, so the
				// starter is an event starter.
				EventStarterParser.EventStarter starter = (EventStarterParser.EventStarter)ServiceFlowParser.getStarter(flow);//事件初始化方案

				Map<String, Object> eventData = getEventData(flowId, filterMap, starter); // 获取触发流程的事件数据

				if(isSync){//同步执行
					return createAndExecute(serviceFlow.getReleasedFlowId(), starter.getVarName(), eventData);
				} else {
					//只提交执行，不等待执行结果
					return ServiceFlowGenerator.generate(flowId, eventData);
				}
			} finally {
				//防止租户和用户信息被改变
				if (new_rc != null) {
					// Restores the caller's original context whether the flow ran, was submitted
					// or failed.
					RequestContextCreator.restoreForMQ(current);
				}
			}

		}

		throw new IscBizException(ResManager.loadKDString("StartEventServiceFlow函数需提供4个参数：：服务流程编码、参数、代理用户、是否同步执行。", "StartEventServiceFlow_0", "isc-iscb-platform-core"));

	}

	/**
	 * Creates a process instance whose only input is data stored under the starter's variable
	 * name, then loads its runtime, lowers logging to WARN and marks it Created. It runs the
	 * runtime to its next stop inside a trace and converts the final state into API output.
	 */
	public static Map<String, Object> createAndExecute(long flowId, String varName, Map<String, Object> data) {
		Map<String, Object> flowData = new HashMap<>();
		flowData.put(varName, data);

		//仅仅新建
		//flowData 其实就是运行参数，或者是入参
		DynamicObject proc = ProcessRuntime.create(flowId, new Object[]{}, flowData, Collections.emptyMap());

		long procInstId = proc.getLong("id");
		final FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
		runtime.setLoggerLevel(Logger.Level.WARN);

		ProcessRuntime.setRunning(procInstId, ProcessState.Created);
		// The license flag and the connection pool are set up before the run, and the finally
		// block pops and disposes them even when resume throws.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
		DataSourceResource.createConnectionPool();
		try {
			TraceStack.run(TraceType.EXE_SFP, proc, new TraceTask() {
				@Override
				public void run() {
					try{
						runtime.resume();
						// State is saved on success and also on failure, together with the error,
						// before the error is rethrown, so the instance record reflects how the
						// run ended.
						ProcessRuntime.saveState(procInstId, runtime);
					}catch(Throwable e){
						ProcessRuntime.saveState(procInstId, runtime, e);
						throw e;
					}
				}
			});
		} finally {
			ConnectionManager.popResLicense();
			DataSourceResource.disposeConnectionPool();
		}
		return ServiceFlowApiDispatcher.getOutput(flowId, getResult(flowId, runtime));
	}

	/**
	 * Complete returns the runtime's output as an array, and Terminated throws with the flow title
	 * and runtime id. Any other state, such as a flow paused and waiting, returns a null output.
	 */
	private static Pair<Long, Object[]> getResult(long procInstId, FlowRuntime runtime) {
		ProcessState state = ProcessRuntime.getState(runtime);
		if(state == ProcessState.Complete) {
			return new Pair<>(procInstId, runtime.getOutput().toArray());
		} else if(state == ProcessState.Terminated) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例（%1$s）“（%2$s）”被操作者撤销。", "StartEventServiceFlow_14", "isc-iscb-platform-core")
				, runtime.getFlow().getTitle(), runtime.getId()));
		}
		return new Pair<>(procInstId, null);
	}

	/**
	 * Only a non-empty Map is accepted. Its values are not type-checked and go straight into "="
	 * filters.
	 */
	private Map<String, Object> checkParam(Object[] args, int index) {
		Object param = args[index];

		if(param instanceof Map){

			Map<String, Object> paramMap = (Map<String, Object>)param;
			if (paramMap.isEmpty()) {
				throw new IllegalArgumentException(ResManager.loadKDString("调用事件补偿服务流程的参数要求是Map类型，但实际提供的参数是空map", "StartEventServiceFlow_3", "isc-iscb-platform-core"));
			}

			return paramMap;

		}
		throw new IllegalArgumentException(String.format(
				ResManager.loadKDString("调用事件补偿服务流程的参数要求是Map类型，但实际提供的参数是：%s", "StartEventServiceFlow_15", "isc-iscb-platform-core")
				,param));

	}

	/**
	 * Builds equality filters and the list of fields to read, then queries the starter's entity by
	 * its full_name through a connection chosen from the entity's metadata. The query must yield
	 * exactly one record. The license flag is pushed before the try so that every pop in finally
	 * matches a push, and the reader is closed before the connection.
	 */
	public Map<String, Object> getEventData(long serviceFlowId, Map<String, Object> filterMap, EventStarterParser.EventStarter starter) {

		final List<Map<String, Object>> filters = getFilterList(filterMap);

		final Map<String, Object> requires = prepareRequires(starter.getNodeInfo());

		ConnectionWrapper cn = null;
		ObjectReader<Map<String, Object>> reader = null;

		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", serviceFlowId));

		try{
			DynamicObject meta = starter.getMeta();// 元数据（业务模型）

			cn = ConnectionUtil.getConnectionByMeta(meta);
			String entityName = meta.getString("full_name"); //元模型的 全路径name
			reader = ConnectionManager.query(cn, entityName, requires, filters, null);
			return getResult(reader, filters, entityName);

		}finally{

			ConnectionManager.popResLicense();// 跟 ConnectionManager.pushResLicense(..) 方法相对

			DbUtil.close(reader);
			ConnectorUtil.close(cn);
		}

	}


	/**
	 * Renders the filters for error messages in list order, e.g. code=A then org=1 gives
	 * "code=A;org=1".
	 */
	private StringBuilder buildErrorInfo(List<Map<String, Object>> filters) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<filters.size();i++){
			if(i>0){
				sb.append(';');
			}
			Map<String, Object> filter = filters.get(i);
			sb.append(filter.get("filter_column"));
			sb.append('=');
			sb.append(filter.get("filter_value"));
		}
		return sb;
	}

	private Map<String, Object> getResult(ObjectReader<Map<String, Object>> reader,
										  List<Map<String, Object>> filters,
										  String entityName) {
		// More than one match is an error because only one record can become the flow's input.
		if(reader.getTotalCount() > 1) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。", "StartEventServiceFlow_7", "isc-iscb-platform-core")
					,buildErrorInfo(filters).toString(), entityName));
		}

		Map<String, Object> result = reader.read();
		// A null or empty first row means no record matched, which is also rejected.
		if(CollectionUtils.isEmpty(result)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("根据条件:%1$s在'%2$s'没有找到记录，请修改过滤条件，确保有1条数据。", "StartEventServiceFlow_8", "isc-iscb-platform-core")
					,buildErrorInfo(filters).toString(), entityName));
		}

		return result;
	}

	/**
	 * Every entry becomes one "=" row. Rows after the first get filter_link "and", so {code=A,
	 * org=1} means (code=A) and (org=1), in the map's iteration order.
	 */
	private List<Map<String, Object>> getFilterList(Map<String, Object> filterMap) {
		List<Map<String, Object>> filters = new ArrayList<>(filterMap.size());
		int i = 0;
		for (Map.Entry<String, Object> filter : filterMap.entrySet()) {
			Map<String, Object> map = new HashMap<>();
			map.put("filter_left_bracket", '(');
			map.put("filter_column", filter.getKey());
			map.put("filter_compare", "=");
			map.put("filter_value", filter.getValue());
			map.put("filter_right_bracket", ')');
			if(i>0) {
				map.put("filter_link","and");
			}
			filters.add(map);
			i++;
		}
		return filters;
	}

	/**
	 * Collects the starter's selector fields in their original order. Entries without a field are
	 * skipped, and a plain field is requested directly with the marker 1. A dotted field such as
	 * entry.qty is split into its path and registered through SQLUtil.addEntryProperty.
	 */
	private Map<String, Object> prepareRequires(Map<String, Object> node) {
		List<Map<String, Object>> selectorEntry = (List<Map<String, Object>>) node.get("selector_entry");
		Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());
		for(Map<String, Object> selector : selectorEntry){
			String field = D.s(selector.get("field"));
			if(field == null){
				continue;
			}

			if(field.indexOf('.') < 0){
				requires.put(field, 1);
			}else{
				String[] path = field.split("\\.");
				SQLUtil.addEntryProperty(requires, path);
			}

		}
		return requires;
	}


	/**
	 * The checks run in order and the first failure throws: the flow exists, its init_mode is
	 * EVENT, it is released, and it is enabled. The enabled check applies only while enable
	 * control is switched on.
	 */
	private void checkValid(ServiceFlow serviceFlow, String flowNumber) {
		if (serviceFlow == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程：%s在环境中不存在", "StartEventServiceFlow_16", "isc-iscb-platform-core"), flowNumber));
		}

		if(!"EVENT".equals(serviceFlow.getFlow().getString("init_mode"))){// 服务流程是否为事件触发类型
			throw new IscBizException(ResManager.loadKDString("服务流程补偿函数：StartEventServiceFlow 仅支持事件触发类型的服务流程", "StartEventServiceFlow_11", "isc-iscb-platform-core"));
		}

		if(!D.x(serviceFlow.getFlow().getString("is_released"))){
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程：%s未发布，请发布后再执行补偿", "StartEventServiceFlow_17", "isc-iscb-platform-core"), flowNumber));
		}

		if(!D.x(serviceFlow.getFlow().getString("enable")) && AppParameterServiceHelper.isEnableControl()){
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程：%s未启用，请启用后再执行补偿", "StartEventServiceFlow_18", "isc-iscb-platform-core"), flowNumber));
		}
	}

	@Override
	public String name() {
		return "StartEventServiceFlow";
	}

}
