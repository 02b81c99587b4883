/*
 * Routes each record of a data copy to one target writer, which is built lazily from the
 * consumer's settings on the first write: MQ, handler class, script, batch table, row table,
 * entity or service. Every write is wrapped in debugger traps, timed and sized into the consumer's
 * counter, retried on database deadlock and, for writers other than MQ, counted in the runtime
 * totals. prepare, commit, rollback and dispose are synchronized, so they all work on the one
 * writer that prepare creates. The static registerLine registers debugger lines whose text follows
 * the same target choice.
 */
package kd.isc.iscb.platform.core.dc.e;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectWriter;

public class DataCopyOutput {

	/**
	 * Consumer settings; they supply the counter and every flag that createWriter tests.
	 */
	private DataCopyConsumer param;
	/**
	 * Stays null until prepare builds it, unless a writer is passed in. It is volatile because
	 * write reads it without holding the lock.
	 */
	private volatile ObjectWriter<Map<String, Object>> writer;
	private IscRuntimeInfo info = IscRuntimeInfo.get();
	/**
	 * Gates the runtime write counters. createWriter sets it to true and clears it only for MQ
	 * writers.
	 */
	private volatile boolean needsRPC = false;

	public DataCopyOutput(DataCopyConsumer param) {
		this(param, null);
	}

	/**
	 * A writer given here skips createWriter, so needsRPC stays false and the runtime counters are
	 * never touched.
	 */
	public DataCopyOutput(DataCopyConsumer param, ObjectWriter<Map<String, Object>> writer) {
		this.param = param;
		this.writer = writer;
	}

	public void write(Map<String, Object> data) {
		// The trap fires before prepare, so a debugger stop comes before the writer is built.
		DataCopyDebugger.trap(param, "target_action", null, data);
		prepare();

		long beforeWriteTick = System.currentTimeMillis();
		try {
			writeAndIncCounter(data);
			DataCopyDebugger.trap(param, "after_target_action", null, data);
		} finally {
			// Both figures are added even when the write throws. The byte figure is the UTF-8
			// length of the record's JSON, so {"a":1} adds 7.
			param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
			param.getCounter().incLoadBytes(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8).length);
		}
	}

	/**
	 * When a target script exists, the line also gets an inline script action built from its
	 * program, so the debugger can step into it.
	 */
	public static void registerLine(DataCopyParam param) {
		if (param.getTargetDataScript() == null) {
			DataCopyDebugger.registerLine(param, "target_action", getDebugText(param));
		} else {
			DataCopyDebugger.registerLine(param, "target_action", getDebugText(param),
					new InlineScriptDebuggerAction(param.getTargetDataScript().getProgram()));
		}
		DataCopyDebugger.registerLine(param, "after_target_action",
				ResManager.loadKDString("目标数据处理完成", "DataCopyOutput_10", "isc-iscb-platform-core"));
	}

	/**
	 * Deadlock retries happen below this call, so one record adds one to the total and at most one
	 * to the failures, however many attempts it took. The finally block counts failures as well as
	 * successes.
	 */
	private void writeAndIncCounter(Map<String, Object> data) {
		try {
			writeAndHandleDeadLock(data);
		} catch (Throwable e) {
			if (needsRPC) {
				info.incDataCopyWriteFailedCount();
			}
			throw e;
		} finally {
			if (needsRPC) {
				info.incDataCopyWriteTotalCount();
			}
		}
	}

	/**
	 * Shared by all instances; it only spreads out retry pauses.
	 */
	private static Random rnd = new Random();

	// retries up to 3 times after a random pause when the database reports a deadlock
	private void writeAndHandleDeadLock(Map<String, Object> data) {
		// count grows only on a deadlock. The fourth deadlock in a row is rethrown, and each pause
		// lasts from 500 to 5499 ms.
		int count = 0;
		while (true) {
			try {
				// writer must already exist; write calls prepare first.
				writer.write(data);
				return;
			} catch (Exception e) {
				if (isDeadLock(e) && ++count <= 3) {
					D.sleep(rnd.nextInt(5000) + 500);
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Walks the cause chain and stops at a repeated cause or at the first link that has no
	 * message. Causes below that link are not examined.
	 */
	private boolean isDeadLock(Exception e) {
		HashSet<Throwable> errors = new HashSet<>(16);
		for (Throwable err = e; err != null; err = err.getCause()) {
			if (!errors.add(err)) {
				return false;
			}
			String message = err.getMessage();
			if (message == null) {
				return false;
			}
			if (message.contains("Deadlock found")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Concurrent first writes create only one writer. The time spent building it goes to load time
	 * as well.
	 */
	public synchronized void prepare() {
		if (writer == null) {
			long beforeWriteTick = System.currentTimeMillis();
			try {
				createWriter();
			} finally {
				param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
			}
		}
	}

	/**
	 * The first matching branch wins, so a target with both a handler class and a script gets the
	 * handler writer.
	 */
	private void createWriter() {
		needsRPC = true;
		if (param.targetToMQ()) {
			writer = prepareMQueueWriter();
			needsRPC = false;
		} else if (param.getTargetDataHandler() != null) {
			writer = prepareDataHandlerWriter();
		} else if (param.getTargetDataScript() != null) {
			writer = prepareTargetScriptWriter();
		} else if (param.isBatchMode()) {
			writer = new DataBatchWriter(param);
		} else if (param.targetIsTable()) {
			writer = new DataRowWriter(param);
		} else if (param.targetIsEntity()) {
			writer = prepareBizObjectWriter();
		} else if (param.targetIsService()) {
			writer = prepareServicetWriter();
		} else {
			// The message names the target schema's "type" value.
			throw new UnsupportedOperationException(String.format(ResManager
					.loadKDString("不支持目标单类型（%s)，可以通过配置目标处理类或处理脚本来使用该类型目标单", "DataCopyOutput_9",
							"isc-iscb-platform-core"),
					param.getTargetSchema().get("type")));
		}
	}

	/**
	 * Follows the branch order of createWriter, but also tells single-topic from multi-topic MQ
	 * and batch from single entity actions.
	 */
	private static String getDebugText(DataCopyParam param) {
		if (param.targetToMQ()) {
			if (param.targetIsMQS()) {
				return ResManager.loadKDString("多主题MQ发布", "DataCopyOutput_11", "isc-iscb-platform-core");
			} else {
				return ResManager.loadKDString("单主题MQ发布", "DataCopyOutput_12", "isc-iscb-platform-core");
			}
		}
		if (param.getTargetDataHandler() != null) {
			return ResManager.loadKDString("调用数据处理类", "DataCopyOutput_13", "isc-iscb-platform-core");
		}
		if (param.getTargetDataScript() != null) {
			if (param.isBatchMode()) {
				return ResManager.loadKDString("目标数据脚本批量处理", "DataCopyOutput_14", "isc-iscb-platform-core");
			}
			return ResManager.loadKDString("目标数据脚本处理", "DataCopyOutput_15", "isc-iscb-platform-core");
		}
		if (param.isBatchMode()) {
			return ResManager.loadKDString("目标库数据表批量操作", "DataCopyOutput_16", "isc-iscb-platform-core");
		}
		if (param.targetIsTable()) {
			return ResManager.loadKDString("目标库数据表操作", "DataCopyOutput_17", "isc-iscb-platform-core");
		}
		if (param.targetIsEntity()) {
			if (param.supportsBizBatchAction()) {
				return ResManager.loadKDString("目标系统实体批量操作", "DataCopyOutput_18", "isc-iscb-platform-core");
			}
			return ResManager.loadKDString("目标系统实体操作", "DataCopyOutput_19", "isc-iscb-platform-core");
		}
		if (param.targetIsService()) {
			return ResManager.loadKDString("加载服务调用", "DataCopyOutput_20", "isc-iscb-platform-core");
		}
		return ResManager.loadKDString("加载操作", "DataCopyOutput_21", "isc-iscb-platform-core");
	}

	/**
	 * Rollback-on-error is rejected here, as in the script, service, handler and entity builders.
	 * The error surfaces on the first write, not at construction.
	 */
	private ObjectWriter<Map<String, Object>> prepareMQueueWriter() {
		if (!param.isRollbackOnError()) {
			if (param.targetIsMQS()) {
				return new MMQueueWriter(param);
			} else {
				return new MQueueWriter(param);
			}
		} else {
			throw new UnsupportedOperationException(
					ResManager.loadKDString("消息队列输出暂不支持单事务模式。", "DataCopyOutput_2",
							"isc-iscb-platform-core"));
		}
	}

	private AbstractWriter prepareTargetScriptWriter() {
		if (!param.isRollbackOnError()) {
			if (param.isBatchMode()) {
				return new DataBatchScriptWriter(param);
			} else {
				return new TargetScriptWriter(param);
			}
		} else {
			throw new UnsupportedOperationException(
					ResManager.loadKDString("数据处理脚本不支持单事务模式。", "DataCopyOutput_3", "isc-iscb-platform-core"));
		}
	}

	private ServiceWriter prepareServicetWriter() {
		// Service and entity targets both require that no target entry tables are configured.
		if (param.getTargetEntryTables().size() == 0) {
			if (!param.isRollbackOnError()) {
				return new ServiceWriter(param);
			} else {
				throw new UnsupportedOperationException(
						ResManager.loadKDString("目标单是服务时不支持单个事务模式。", "DataCopyOutput_4",
								"isc-iscb-platform-core"));
			}
		} else {
			throw new UnsupportedOperationException(
					ResManager.loadKDString("目标单不支持服务与分录表混用！", "DataCopyOutput_5", "isc-iscb-platform-core"));
		}
	}

	private DataHandlerWriter prepareDataHandlerWriter() {
		if (!param.isRollbackOnError()) {
			return new DataHandlerWriter(param);
		} else {
			throw new UnsupportedOperationException(
					ResManager.loadKDString("数据处理类不支持单个事务模式。", "DataCopyOutput_6", "isc-iscb-platform-core"));
		}
	}

	private ObjectWriter<Map<String, Object>> prepareBizObjectWriter() {
		if (param.getTargetEntryTables().size() == 0) {
			if (!param.isRollbackOnError()) {
				if (param.supportsBizBatchAction()) {
					return new BizBatchWriter(param);
				} else {
					return new BizObjectWriter(param);
				}
			} else {
				throw new UnsupportedOperationException(
						ResManager.loadKDString("目标单是实体时不支持单个事务模式。", "DataCopyOutput_7", "isc-iscb-platform-core"));
			}
		} else {
			throw new UnsupportedOperationException(
					ResManager.loadKDString("目标单不支持单据对象与分录表混用！", "DataCopyOutput_8", "isc-iscb-platform-core"));
		}
	}

	/**
	 * Does nothing when no record was ever written.
	 */
	public synchronized void commit() {
		if (writer != null) {
			writer.commit();
		}
	}

	/**
	 * With no writer there is nothing to undo, so it returns true. Otherwise it returns the
	 * writer's own answer.
	 */
	public synchronized boolean rollback(Throwable error) {
		if (writer != null) {
			return writer.rollback(error);
		}
		return true;
	}

	public synchronized void dispose() {
		DbUtil.close(writer);
	}

}
