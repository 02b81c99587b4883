/*
 * Adapts a DataCopyParam to the AbstractDataCopyConsumer contract for data compensation. Most
 * overrides forward to the method of the same name on param, so counters, judge fields, target
 * connection, actions, queues and error logging all come from the integration scheme's settings.
 * Only four answers are fixed here: batch mode off, batch size 1, break on error on, and business
 * batch actions unsupported. Together they make the writer handle one row at a time and stop at
 * the first failure.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyConsumer;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

/**
 * 数据补偿的目标消费者：按集成方案的目标设置逐行写入，
 * 不用批量模式，写入失败时抛出异常，由补偿过程记录每一行的补偿结果
 */
public class DataCompstConsumer extends AbstractDataCopyConsumer {

	/**
	 * Source of every delegated setting. It is set once in the constructor and never replaced, so
	 * each getter reads param as it is at call time.
	 */
	private final DataCopyParam param;

	public DataCompstConsumer(DynamicObject targetSchema, DataCopyParam param) {
		// The target schema goes to the superclass, and the other settings are read from param.
		super(targetSchema);
		this.param = param;
	}

	@Override
	public Counter getCounter() {
		return param.getCounter();
	}

	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		return param.getTargetJudgeFields();
	}

	@Override
	public void saveTargetErrorLog(Throwable e, Map<String, Object> data) {
		param.saveTargetErrorLog(e, data);
	}

	@Override
	public List<String> getJudgeFields() {
		return param.getJudgeFields();
	}

	@Override
	public boolean targetToMQ() {
		return param.targetToMQ();
	}

	@Override
	public boolean targetIsMQS() {
		return param.targetIsMQS();
	}

	@Override
	public String getDataProducerDesc() {
		return param.getDataProducerDesc();
	}

	@Override
	public String getTargetDataHandler() {
		return param.getTargetDataHandler();
	}

	@Override
	public Script getTargetDataScript() {
		return param.getTargetDataScript();
	}

	@Override
	public boolean isBatchMode() {
		// Returns false whatever param holds, so the scheme's own batch setting is not consulted.
		return false;
	}

	@Override
	public boolean isRollbackOnError() {
		return param.isRollbackOnError();
	}

	@Override
	public boolean isBreakOnError() {
		// Always true, so a failed row ends the write instead of being skipped and processing
		// going on.
		return true;
	}

	@Override
	public Map<String, Pair<Table, String>> getTargetEntryTables() {
		return param.getTargetEntryTables();
	}

	@Override
	public boolean supportsBizBatchAction() {
		// Fixed to false, so business actions are never grouped across rows.
		return false;
	}

	@Override
	public DynamicObject getPublisherQueue() {
		return param.getPublisherQueue();
	}

	@Override
	public List<DynamicObject> getPublisherQueueList() {
		return param.getPublisherQueueList();
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return param.getTargetConnection();
	}

	@Override
	public Collection<String> getTargetFields(String entryNum) {
		return param.getTargetFields(entryNum);
	}

	@Override
	public String getProxyUser(Map<String, Object> row) {
		return param.getProxyUser(row);
	}

	@Override
	public List<String> getTargetActions() {
		return param.getTargetActions();
	}

	@Override
	public Map<String, Object> getTargetActionParams() {
		return param.getTargetActionParams();
	}

	@Override
	public int getBatchSize() {
		// Pairs with isBatchMode returning false: each write handles exactly one row.
		return 1;
	}

	@Override
	public Pair<String, String> getTaskInfo() {
		return param.getTaskInfo();
	}

	@Override
	public Map<String, Object> getFilterParams() {
		return param.getFilterParams();
	}

	@Override
	public Object evalTargetAttachCreator(String srcAttachCreatorId) {
		return param.evalTargetAttachCreator(srcAttachCreatorId);
	}

	@Override
	public boolean useSrcAttachCreateTime() {
		return param.useSrcAttachCreateTime();
	}
}
