/*
 * Lists what the target side of a data copy exposes: its schema, connection, table and entry
 * tables, fields, judge fields, batch and error-handling switches, message-queue targets, actions
 * and error logging. Default methods supply derived or optional behaviour that implementations may
 * override.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

public interface DataCopyConsumer extends ObjectSizeIgnored {

	DynamicObject getTargetSchema();

	Counter getCounter();

	Map<String, List<String>> getTargetJudgeFields();
	
	void saveTargetErrorLog(Throwable e, Map<String, Object> data);
	
	List<String> getJudgeFields();
	
	default String getJudgeField() {
		// Returns the judge field only when there is exactly one. An empty list or several fields
		// give null, and a null list would throw.
		List<String> jf = getJudgeFields();
		return jf.size() == 1 ? jf.get(0) : null;
	}

	boolean targetToMQ();

	boolean targetIsMQS();
	
	String getDataProducerDesc();
	
	String getTargetDataHandler();

	Script getTargetDataScript();
	
	boolean isBatchMode();
	
	boolean targetIsTable();
	
	boolean targetIsEntity();
	
	boolean targetIsService();
	
	boolean isRollbackOnError();

	boolean isBreakOnError();

	Map<String, Pair<Table, String>> getTargetEntryTables();
	
	boolean supportsBizBatchAction();
	
	DynamicObject getPublisherQueue();
	
	List<DynamicObject> getPublisherQueueList();
	
	ConnectionWrapper getTargetConnection();
	
	Collection<String> getTargetFields(String entryNum);
	
	Table getTargetTable();
	
	String getProxyUser(Map<String, Object> row);

	List<String> getTargetActions();

	default Map<String, Object> getTargetActionParams(){
		// Without an override, actions get an empty, unmodifiable parameter map.
		return Collections.emptyMap();
	}
	
	int getBatchSize();
	
	String getTargetPrimaryKey();
	
	Pair<String, String> getTaskInfo();
	
	Map<String, Object> getFilterParams();
	
	String getTargetTableName();
	
	/**
	 * 获取目标附件的创建人用户
	 */
	default Object evalTargetAttachCreator(String srcAttachCreatorId) {
		// Throws unless overridden, as does useSrcAttachCreateTime below, so callers may use
		// either only on implementations that override them.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 使用源数据的附件创建日期
	 */
	default boolean useSrcAttachCreateTime() {
		throw new UnsupportedOperationException();
	}
}
