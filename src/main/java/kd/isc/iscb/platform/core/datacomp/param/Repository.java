/*
 * A mutable holder that carries the state of one compensation run between its steps. It has no
 * logic or validation, so every field stays null, or 0 for totalCount, until its setter is called.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;

/**
 * 数据补偿的执行环境：补偿所用的集成方案参数、目标消费者、待补偿的源单主键及过滤条件
 */
public class Repository {

	/**
	 * Kept as Object, so any id type the caller supplies is stored unchanged.
	 */
	private Object executionId;
	private int totalCount;
	private String primaryKey;
	private DataCopyParam param;
	private DataCompstConsumer consumer;
	/**
	 * The elements are untyped Objects, and the holder does not check them against primaryKey.
	 */
	private List<Object> compList;
	/**
	 * Each map is one filter condition item, and the setter stores the list reference as given.
	 */
	private List<Map<String, Object>> filter;

	public Object getExecutionId() {
		return executionId;
	}

	public void setExecutionId(Object executionId) {
		this.executionId = executionId;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public DataCopyParam getParam() {
		return param;
	}

	public void setParam(DataCopyParam param) {
		this.param = param;
	}

	public DataCompstConsumer getConsumer() {
		return consumer;
	}

	public void setConsumer(DataCompstConsumer consumer) {
		this.consumer = consumer;
	}

	public List<Object> getCompList() {
		return compList;
	}

	public void setCompList(List<Object> compList) {
		this.compList = compList;
	}

	public List<Map<String, Object>> getFilter() {
		return filter;
	}

	public void setFilter(List<Map<String, Object>> filter) {
		this.filter = filter;
	}
}
