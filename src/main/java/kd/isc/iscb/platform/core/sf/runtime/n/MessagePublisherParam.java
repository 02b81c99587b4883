/*
 * Supplies the data-copy consumer settings for the output that MessagePublisherApplication writes
 * to. The target is a message queue described by metaschema and the publisher config, with the NOP
 * save action and the given batch size. The remaining getters return null, false or other fixed
 * values, so no table, entity, service, judge fields, handler or script is set. An error reported
 * through saveTargetErrorLog is turned into an exception instead of being stored.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class MessagePublisherParam implements DataCopyConsumer {

	private DynamicObject metaschema;
	private DynamicObject publisher;
	private int batchSize;

	public MessagePublisherParam(DynamicObject metaschema, DynamicObject publisher, int batchSize) {
		this.metaschema = metaschema;
		this.publisher = publisher;
		this.batchSize = batchSize;
	}

	@Override
	public DynamicObject getTargetSchema() {
		return metaschema;
	}

	@Override
	public Counter getCounter() {
		// A new Counter is returned on each call, so this object keeps no counts between calls.
		return new Counter();
	}

	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		return null;
	}

	@Override
	public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {
		// Throws instead of saving; the message holds the target row as JSON and the cascaded
		// error messages.
		throw new IscBizException(String.format(ResManager.loadKDString("MQ发送节点发送消息异常，数据：%1$s，错误原因是：%2$s", "MessagePublisherParam_2", "isc-iscb-platform-core", new Object[0]), Json2.toString(tar), StringUtil.getCascadeMessage(error)), error);
	}

	@Override
	public List<String> getJudgeFields() {
		return null;
	}

	@Override
	public boolean targetToMQ() {
		// Marks the target as an MQ target; targetIsMQS below reports false.
		return true;
	}

	@Override
	public boolean targetIsMQS() {
		return false;
	}

	@Override
	public String getDataProducerDesc() {
		// The producer description is the name of the current request's user.
		return RequestContext.get().getUserName();
	}

	@Override
	public String getTargetDataHandler() {
		return null;
	}

	@Override
	public Script getTargetDataScript() {
		return null;
	}

	@Override
	public boolean isBatchMode() {
		return false;
	}

	@Override
	public boolean targetIsTable() {
		return false;
	}

	@Override
	public boolean targetIsEntity() {
		return false;
	}

	@Override
	public boolean targetIsService() {
		return false;
	}

	@Override
	public boolean isRollbackOnError() {
		return false;
	}

	@Override
	public boolean isBreakOnError() {
		return false;
	}

	@Override
	public Map<String, Pair<Table, String>> getTargetEntryTables() {
		return null;
	}

	@Override
	public boolean supportsBizBatchAction() {
		return false;
	}

	@Override
	public DynamicObject getPublisherQueue() {
		// The publisher config read from the topic schema is the only queue; getPublisherQueueList
		// returns null.
		return publisher;
	}

	@Override
	public List<DynamicObject> getPublisherQueueList() {
		return null;
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return null;
	}

	@Override
	public Collection<String> getTargetFields(String table_name) {
		return null;
	}

	@Override
	public Table getTargetTable() {
		return null;
	}

	@Override
	public String getProxyUser(Map<String, Object> data) {
		return null;
	}

	@Override
	public List<String> getTargetActions() {
		// NOP is the only target action.
		return Collections.singletonList(SaveDataType.NOP.name());
	}

	@Override
	public int getBatchSize() {
		// This is the value MessagePublisherApplication passed in, already clamped to 0 or more.
		return batchSize;
	}

	@Override
	public String getTargetPrimaryKey() {
		return null;
	}

	@Override
	public Pair<String, String> getTaskInfo() {
		return null;
	}

	@Override
	public Map<String, Object> getFilterParams() {
		return null;
	}

	@Override
	public String getTargetTableName() {
		return null;
	}
}
