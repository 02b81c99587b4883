/*
 * Adapts an integration object's metadata into the settings a data copy run needs when that object
 * is the target: connection, key fields, actions, field lists, batch size, error mode, proxy user
 * and the MQ topic, handler or script the rows go to. The full constructors store everything
 * through initMemberVariables, which derives the batch, rollback and proxy flags and then
 * validates the combination, throwing IscBizException when a required setting is absent. The
 * getters hand these settings to the copy engine, mostly as copies or read-only views.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public abstract class DefaultDataCopyConsumer extends AbstractDataCopyConsumer {
	/**
	 * ResumeOnError sets neither error flag; RequiresTransaction turns on rollback only;
	 * BreakOnError turns on stopping only; a null mode behaves like ResumeOnError.
	 */
	public enum Mode {
		ResumeOnError, RequiresTransaction, BreakOnError
	}
	private Counter counter;
	private Map<String, List<String>> judgeFields;
	private DynamicObject publisherQueueTopic;
	private List<DynamicObject> publisherQueueTopicList;
	private String targetDataHandler;
	private Script targetDataScript;
	private boolean batchMode;
	private boolean rollbackOnError;
	private boolean breakOnError;
	private ConnectionWrapper cn;
	private int batchSize;
	private List<String> targetActions;
	private Map<String, Object> targetActionParams;
	private Map<String, Set<String>> targetFields;
	private Evaluator proxy_user;
	/**
	 * Set from the Boolean half of DataCopyParam.getProxyUser; when true, supportsBizBatchAction
	 * forces row-by-row execution.
	 */
	private boolean has_dynamic_proxy_user;
	
	protected DefaultDataCopyConsumer(DynamicObject meta, ConnectionWrapper cn, Map<String, List<String>> judgeFields, List<String> targetActions, String proxy_user,
			Map<String, Set<String>> targetFields, int batchSize, Mode mode, String targetDataHandler, Script targetDataScript, DynamicObject publisherQueueTopic,
			List<DynamicObject> publisherQueueTopicList, Counter counter) {
		super(meta);
		initMemberVariables(cn, judgeFields, targetActions, proxy_user, targetFields, batchSize, mode, targetDataHandler, targetDataScript, publisherQueueTopic, publisherQueueTopicList, counter);
	}
	
	protected DefaultDataCopyConsumer(DynamicObject meta, ConnectionWrapper cn, Map<String, List<String>> judgeFields, List<String> targetActions, String proxy_user,
			Map<String, Set<String>> targetFields, int batchSize, Mode mode, String targetDataHandler, Script targetDataScript, DynamicObject publisherQueueTopic,
			List<DynamicObject> publisherQueueTopicList) {
		this(meta, cn, judgeFields, targetActions, proxy_user, targetFields, batchSize, mode, targetDataHandler, targetDataScript, publisherQueueTopic, publisherQueueTopicList, new Counter());
	}
	
	private void initMemberVariables(ConnectionWrapper cn, Map<String, List<String>> judgeFields, List<String> targetActions, String proxy_user, Map<String, Set<String>> targetFields, int batchSize, Mode mode, String targetDataHandler, Script targetDataScript, DynamicObject publisherQueueTopic, List<DynamicObject> publisherQueueTopicList, Counter counter) {
		this.cn=cn;
		this.publisherQueueTopic=publisherQueueTopic;
		this.publisherQueueTopicList=publisherQueueTopicList;
		this.targetDataHandler=targetDataHandler;
		this.targetDataScript=targetDataScript;
		this.targetActions=targetActions;
		this.batchSize=batchSize;
		this.batchMode=initBatchMode(batchSize);
		this.judgeFields=judgeFields;
		this.targetFields=targetFields;
		this.rollbackOnError=Mode.RequiresTransaction == mode;
		this.breakOnError=Mode.BreakOnError == mode;
		// The Pair's Evaluator is later applied to each row by getProxyUser.
		Pair<Evaluator, Boolean> p=DataCopyParam.getProxyUser(proxy_user);
		this.proxy_user=p.getKey();
		this.has_dynamic_proxy_user=p.getValue();
		this.counter=counter;
		checkConstructorParams();
	}
	
	/**
	 * Checks only run for non-service objects with no MQ topic, handler or script. Tables and
	 * entities then need key fields, actions and target fields; queries, views and structs need
	 * one of those three outlets, so they always fail here; every other object type fails
	 * outright.
	 */
	private void checkConstructorParams() {
		if(!isService() && this.publisherQueueTopic==null && targetDataHandler==null && targetDataScript==null) {
			DynamicObject meta=this.getMeta();
			if(isTable() || isEntity()) {
				if(judgeFields==null || targetActions==null || targetFields==null)
					throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”作为目标对象时，必须提供“候选键字段”、“目标操作”和“目标字段”设置。", "DefaultDataCopyConsumer_11", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
			} else if(isQuery() || isView() || isStruct()) {
				if(this.publisherQueueTopic==null && targetDataHandler==null && targetDataScript==null)
					throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”作为目标对象时，必须提供“目标数据处理脚本”、“目标数据处理类”或“MQ队列发布主题”设置。", "DefaultDataCopyConsumer_12", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
			} else
				throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”不能作为目标对象处理数据。", "DefaultDataCopyConsumer_9", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
		}
	}

	/**
	 * Example: batchSize 1 gives false at once; a table with actions ["a","b"] gives false; a
	 * table with no actions gives true; with one action the result depends on TableAction.find
	 * recognizing it.
	 */
	private boolean initBatchMode(int batchSize) {
		if(batchSize==1)
			return false;
		if(!isTable() && !isBatchScript())
			return false;
		List<String> actions=getTargetActions();
		if(actions.size()>1)
			return false;
		if(actions.size()==0)
			return true;
		return TableAction.find(actions.get(0))!=null;
	}
	
	/**
	 * Same as the first constructor but also keeps per-action parameters; this is the only
	 * constructor that fills targetActionParams.
	 */
	protected DefaultDataCopyConsumer(DynamicObject meta, ConnectionWrapper cn, Map<String, List<String>> judgeFields, List<String> targetActions, Map<String, Object> targetActionParams, String proxy_user,
			Map<String, Set<String>> targetFields, int batchSize, Mode mode, String targetDataHandler, Script targetDataScript, DynamicObject publisherQueueTopic,
			List<DynamicObject> publisherQueueTopicList, Counter counter) {
		super(meta);
		initMemberVariables(cn, judgeFields, targetActions, proxy_user, targetFields, batchSize, mode, targetDataHandler, targetDataScript, publisherQueueTopic, publisherQueueTopicList, counter);
		this.targetActionParams=targetActionParams;
	}
	
	/**
	 * True only for a multi-row batch size and a script whose program context holds a "_tars"
	 * entry.
	 */
	public final boolean isBatchScript() {
		return this.batchSize>1 && targetDataScript!=null && targetDataScript.getProgram().getContext().get("_tars")!=null;
	}
	
	/**
	 * Stores only the metadata and counter; every other field keeps its Java default.
	 */
	protected DefaultDataCopyConsumer(DynamicObject meta, Counter counter) {
		super(meta);
		this.counter=counter;
	}

	/*
	 * 获取目标端数据保存连接
	 */
	@Override
	public ConnectionWrapper getTargetConnection() {
		return cn;
	}
	
	/*
	 * 获取目标表字段信息
	 */
	@Override
	public Collection<String> getTargetFields(String table_name) {
		// A table with no entry throws instead of returning an empty collection.
		Set<String> fields=targetFields.get(table_name);
		if(fields!=null)
			return Collections.unmodifiableCollection(fields);
		// When D.s yields null for the given name, the consumer's own table name is used, but only
		// in the error message.
		if(D.s(table_name)==null)
			table_name=this.getTableName();
		throw new IscBizException(String.format(ResManager.loadKDString("没有设置数据表（%s）的字段。", "DefaultDataCopyConsumer_10", "isc-iscb-platform-core", new Object[0]), table_name));
	}
	
	/*
	 * 获取代理用户
	 */
	@Override
	public String getProxyUser(Map<String, Object> data) {
		// Applies the proxy-user Evaluator to one row, so a dynamic proxy user can differ per row.
		return DataCopyParam.evalProxyUser(null, proxy_user, data);
	}
	
	/*
	 * 获取目标表操作
	 */
	@Override
	public List<String> getTargetActions() {
		// Returns a new list every call, so callers may modify it without touching the stored
		// actions.
		if(targetActions==null)
			return new ArrayList<>(1);
		return new ArrayList<>(targetActions);
	}
	
	/*
	 * 获取目标数据处理器
	 */
	@Override
	public String getTargetDataHandler() {
		return targetDataHandler;
	}

	/*
	 * 获取目标数据脚本
	 */
	@Override
	public Script getTargetDataScript() {
		return targetDataScript;
	}
	
	/*
	 * 获取目标表候选键字段
	 */
	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		return Collections.unmodifiableMap(judgeFields);
	}
	
	/*
	 * 获取目标表候选键字段
	 */
	@Override
	public List<String> getJudgeFields() {
		// Returns the key fields stored under the "$" entry of the judge-field map.
		return Collections.unmodifiableList(judgeFields.get("$"));
	}
	
	/*
	 * 是否发布数据到MQ
	 */
	@Override
	public boolean targetToMQ() {
		return publisherQueueTopic!=null;
	}
	
	/*
	 * 是否发布数据到MQS
	 */
	@Override
	public boolean targetIsMQS() {
		return publisherQueueTopicList!=null;
	}
	
	/*
	 * 获取目标端消息队列
	 */
	@Override
	public DynamicObject getPublisherQueue() {
		return publisherQueueTopic;
	}
	
	@Override
	public List<DynamicObject> getPublisherQueueList() {
		return publisherQueueTopicList;
	}

	/*
	 * 获取数据消费处理描述
	 */
	@Override
	public String getDataProducerDesc() {
		DynamicObject meta=getMeta();
		// Prefixes the object number with "M:", then passes it to StringUtil.trim with a limit of
		// 50.
		return StringUtil.trim("M:"+meta.getString("number"), 50);
	}

	/*
	 * 是否批量模式
	 */
	@Override
	public boolean isBatchMode() {
		return batchMode;
	}
	
	/*
	 * 是否处理失败时，需要回滚事务处理
	 */
	@Override
	public boolean isRollbackOnError() {
		return rollbackOnError;
	}

	/*
	 * 数据保存发生错误时，立即终止执行
	 */
	@Override
	public boolean isBreakOnError() {
		return breakOnError;
	}

	/*
	 * 获取目标分录表信息
	 */
	@Override
	public Map<String, Pair<Table, String>> getTargetEntryTables() {
		// Returns a new empty map each call, so this consumer reports no entry tables.
		return new HashMap<String, Pair<Table, String>>();
	}

	/*
	 * 是否支持批量Biz执行动作
	 */
	@Override
	public boolean supportsBizBatchAction() {
		if(batchSize<=1)// 未启用批量执行
			return false;
		if(getTargetActions().size()>1)// 存在不同操作，则不能用批量处理
			return false;
		if(has_dynamic_proxy_user)// 用户动态时，使用逐条执行
			return false;
		// Reached only when batching is enabled, there is at most one action and the proxy user is
		// fixed; the connection's factory makes the final decision.
		return cn.getFactory().supportsBizBatchAction(cn);// 检测目标连接是否支持批量操作
	}

	@Override
	public Map<String, Object> getTargetActionParams() {
		return targetActionParams;
	}

	@Override
	public int getBatchSize() {
		return batchSize;
	}
	
	@Override
	public Pair<String, String> getTaskInfo() {
		DynamicObject meta=this.getMeta();
		return new Pair<>(meta.getString("name"), meta.getString("number"));
	}
	
	@Override
	public Map<String, Object> getFilterParams() {
		// Returns a new, empty, mutable map on each call.
		return new HashMap<>(1);
	}

	@Override
	public Counter getCounter() {
		return counter;
	}
}
