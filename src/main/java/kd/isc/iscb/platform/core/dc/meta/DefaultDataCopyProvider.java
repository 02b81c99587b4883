/*
 * Adapts an integration object's metadata into the source side of a data copy run: connection,
 * requested fields, filter, ordering, call parameters and a retrieval script. The constructor
 * checks the object type against what it needs: entities, tables and views need fields, filter and
 * ordering; queries need parameters; structs need parameters and a script; any other type is
 * rejected. Each getter for these settings throws IscBizException when its value was not supplied,
 * so a caller only asks for what its object type uses. The remaining overrides report that no
 * decorator, pushed data, reader script, timestamp field, file copy, ref tables or entry tables
 * apply here.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.Script;

public class DefaultDataCopyProvider extends AbstractDataCopyProvider {
	private Counter counter;
	private ConnectionWrapper cn;
	private Map<String, Object> params;
	private Map<String, Object> requires;
	private List<Map<String, Object>> filter;
	private List<Pair<String, String>> orderBy;
	private Script dataRetrieveScript;
	/**
	 * Integer.MAX_VALUE serves both as "no limit" and as the "not yet set" marker checked by
	 * setMaxCount.
	 */
	private int maxCount=Integer.MAX_VALUE;
	
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> requires, List<Map<String, Object>> filter, List<Pair<String, String>> orderBy,
			Script dataRetrieveScript, Map<String, Object> params) {
		this(meta, cn, requires, filter, orderBy, dataRetrieveScript, params, new Counter());
	}
	
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> requires, List<Map<String, Object>> filter, List<Pair<String, String>> orderBy,
			Script dataRetrieveScript, Map<String, Object> params, Counter counter) {
		super(meta);
		this.cn=cn;
		this.requires=requires;
		this.filter=filter;
		this.orderBy=orderBy;
		this.params=params;
		this.dataRetrieveScript=dataRetrieveScript;
		this.counter=counter;
		checkConstructorArgs();
	}
	
	/**
	 * Example: a query object built with params but no filter passes, because only entities,
	 * tables and views need requires, filter and orderBy.
	 */
	private void checkConstructorArgs() {
		DynamicObject meta=this.getMeta();
		if(isEntity() || isTable() || isView()) {
			if(requires==null || filter==null || orderBy==null)
				throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”作为数据源时，必须提供取数字段、过滤条件、排序设置。", "DefaultDataCopyProvider_12", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
		} else if(isQuery()) {
			if(params==null) {
				throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”作为数据源时，必须提供调用参数。", "DefaultDataCopyProvider_13", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
			}
		} else if(isStruct()) {
			if(params==null || dataRetrieveScript==null)
				throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”作为数据源时，必须提供调用参数和数据查询脚本。", "DefaultDataCopyProvider_14", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
		} else
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”不能作为数据源获取数据。", "DefaultDataCopyProvider_15", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
	}
	
	/**
	 * Convenience form for entity, table and view sources; params and script are null.
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> requires, List<Map<String, Object>> filter, List<Pair<String, String>> orderBy) {
		this(meta, cn, requires, filter, orderBy, null, null);
	}

	/**
	 * Convenience form for query sources; fields, filter, order and script are null.
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Map<String, Object> params) {
		this(meta, cn, null, null, null, null, params);
	}
	/**
	 * Convenience form for struct sources, which need both a script and parameters.
	 */
	public DefaultDataCopyProvider(DynamicObject meta, ConnectionWrapper cn, Script dataRetrieveScript, Map<String, Object> params) {
		this(meta, cn, null, null, null, dataRetrieveScript, params);
	}
	
	@Override
	public ConnectionWrapper getSourceConnection() {
		return cn;
	}

	@Override
	public Map<String, Object> getFilterParams() {
		if(params!=null)
			return Collections.unmodifiableMap(params);
		DynamicObject meta=this.getMeta();
		throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”获取数据需要需要环境提供参数。", "DefaultDataCopyProvider_16", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
	}

	@Override
	public Map<String, Object> getSourceRequires() {
		// The copy is a LinkedHashMap, so it keeps the iteration order of the stored map and can
		// be changed freely by the caller.
		if(requires != null) {
			LinkedHashMap<String, Object> dup = new LinkedHashMap<String, Object>(requires.size());
			dup.putAll(requires);
			return dup;
		}
		DynamicObject meta=this.getMeta();
		throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”获取数据需要需要环境提供结果字段设置。", "DefaultDataCopyProvider_17", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
	}

	@Override
	public List<Map<String, Object>> prepareFilter() {
		// Returns a new mutable list each call; the maps inside it are shared with the stored
		// filter.
		if(filter!=null)
			return new ArrayList<>(filter);
		DynamicObject meta=this.getMeta();
		throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”获取数据需要需要环境提供数据过滤条件。", "DefaultDataCopyProvider_18", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
	}

	@Override
	public List<Pair<String, String>> getOrderBy() {
		// Unlike prepareFilter, ordering is returned as a read-only view.
		if(orderBy!=null)
			return Collections.unmodifiableList(orderBy);
		DynamicObject meta=this.getMeta();
		throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”获取数据需要需要环境提供数据排序条件。", "DefaultDataCopyProvider_19", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
	}

	@Override
	public Counter getCounter() {
		return counter;
	}

	@Override
	public Pair<String, String> getTaskNumber() {
		DynamicObject o=this.getMeta();
		// Identifies the task by the key "meta_number" paired with the object's number.
		return new Pair<String, String>("meta_number", o.getString("number"));
	}

	@Override
	public SourceDataDecorator getSourceDataDecorator() {
		return null;
	}

	@Override
	public Object getPushedData() {
		return null;
	}

	@Override
	public Script getReaderScript() {
		return null;
	}

	@Override
	public Script getSrcDataRetrieveScript() {
		if(dataRetrieveScript!=null)
			return dataRetrieveScript;
		DynamicObject meta=this.getMeta();
		throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s（%2$s）”获取数据需要需要环境提供数据查询脚本。", "DefaultDataCopyProvider_20", "isc-iscb-platform-core", new Object[0]), meta.get("name"), meta.get("number")));
	}

	@Override
	public boolean supportsFileCopy() {
		return false;
	}

	@Override
	public String getSourceTsField() {
		return null;
	}

	@Override
	public boolean hasConfigSourceTsField() {
		return false;
	}

	@Override
	public String getExecutionId() {
		return null;
	}

	@Override
	public Map<String, Pair<Schema, String>> getSourceRefTables() {
		return new HashMap<>();
	}

	@Override
	public Map<String, Triple<Schema, String, String>> getSourceEntryTables() {
		return new HashMap<>();
	}

	@Override
	public int getMaxCount() {
		return maxCount;
	}

	/**
	 * May be set once: while maxCount still equals Integer.MAX_VALUE the value is accepted,
	 * otherwise it throws. Example: setMaxCount(500) then setMaxCount(600) throws and reports 500;
	 * passing Integer.MAX_VALUE first leaves it still settable.
	 */
	public void setMaxCount(int maxCount) {
		if(this.maxCount==Integer.MAX_VALUE)
			this.maxCount=maxCount;
		else
			throw new IscBizException(String.format(ResManager.loadKDString("允许读取的最大行数已设置为（%s），不可改写。", "DefaultDataCopyProvider_21", "isc-iscb-platform-core", new Object[0]), this.maxCount));
	}
	
}
