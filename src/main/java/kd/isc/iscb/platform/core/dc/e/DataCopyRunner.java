/*
 * Runs one data integration: it reads source rows, maps each one to a target row and writes it,
 * then completes the row. Completing a row means counting it and either passing it to a Collector
 * or logging it, recording relations and raising events. The caller's thread runs the main lane,
 * and any extra lanes run on their own daemon threads. Each lane has its own mapping and output,
 * but all lanes share the one DataCopyInput through a lock. A lane that fails sets the shared
 * aborted flag, so every lane stops reading. Once all lanes finish, the first error is rethrown
 * and later errors are attached to it as suppressed.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 数据集成的执行器：逐行读取源数据（DataCopyInput），执行字段映射与值转换（DataCopyMapping），写入目标（DataCopyOutput），
 * 并按行计数、记录日志、触发事件。启动方案设置了线程数上限时，按该数目的通道并行复制（各通道有自己的映射与写入器，共享源数据）。
 * <br>提供了 Collector 时，每行的处理结果交给 Collector（API 调用场景），不再记录行日志、触发行事件。
 */
public class DataCopyRunner {

	/**
	 * 每行数据处理完成后的结果收集器
	 */
	public interface Collector {
		/**
		 * @param src    源数据
		 * @param tar    目标数据（转换失败时可能为空）
		 * @param action 目标处理类型
		 * @param err    处理异常，成功时为空；收集器可以抛出异常以中止执行
		 */
		void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err);
	}

	private static final String ACTION = "$action";

	private final DataCopyParam param;
	private final Collector collector;
	private final DataCopyInput input;
	/** 调用者提供的写入器不设置处理结果（$action），每行写入后即完成 */
	private final boolean externalWriter;
	private final ObjectWriter<Map<String, Object>> writer;
	/** 第一条通道在调用线程中执行，其余通道（按启动方案的线程数上限）各占一个线程 */
	private final Lane main;
	/**
	 * Shared by all lanes, this counts the error logs saved for failed rows, so the cap from
	 * getMaxErrorLogRecordCount applies to the whole run and not to each lane.
	 */
	private final AtomicInteger savedLogCount = new AtomicInteger();
	private volatile boolean running;
	/** 某条通道中止后，其余通道不再读取源数据 */
	private volatile boolean aborted;

	/**
	 * @param obj 执行实例、启动方案或集成方案
	 */
	public DataCopyRunner(DynamicObject obj) {
		this(obj, null, null, null);
	}

	/**
	 * @param obj          执行实例、启动方案或集成方案
	 * @param reader       源数据，为空时按方案查询
	 * @param writer       目标写入器，为空时按方案写入目标系统
	 * @param filterParams 运行参数，可以为空
	 */
	public DataCopyRunner(DynamicObject obj, ObjectReader<Map<String, Object>> reader,
			ObjectWriter<Map<String, Object>> writer, Map<String, Object> filterParams) {
		this(createParam(obj, filterParams), null, reader, writer);
	}

	public DataCopyRunner(DataCopyParam param, Collector collector) {
		this(param, collector, null, null);
	}

	public DataCopyRunner(DataCopyParam param, Collector collector, ObjectReader<Map<String, Object>> reader,
			ObjectWriter<Map<String, Object>> writer) {
		this.param = param;
		this.collector = collector;
		// Building the input, output and main lane here lets getInput, getMapping and getOutput be
		// used before run is called.
		this.input = new DataCopyInput(param, reader);
		this.writer = writer;
		this.externalWriter = writer != null;
		this.main = new Lane();
	}

	private static DataCopyParam createParam(DynamicObject obj, Map<String, Object> filterParams) {
		if (filterParams == null) {
			return new DataCopyParam(obj);
		}
		return new DataCopyParam(obj, filterParams);
	}

	public DataCopyParam getParam() {
		return param;
	}

	public DataCopyInput getInput() {
		return input;
	}

	public DataCopyMapping getMapping() {
		return main.mapping;
	}

	public DataCopyOutput getOutput() {
		return main.output;
	}

	public boolean isRunning() {
		return running;
	}

	public Map<String, Object> getLastSrc() {
		return main.lastSrc;
	}

	public Map<String, Object> getLastTar() {
		return main.lastTar;
	}

	public void clearLastRow() {
		main.lastSrc = null;
		main.lastTar = null;
	}

	/**
	 * 执行数据集成，直到源数据读完；中止时抛出异常
	 */
	public void run() {
		if (param.isDisableTrace()) {
			innerRun();
			return;
		}
		Pair<TraceType, DynamicObject> trace = param.getTraceInfo();
		// The integration runs inside a trace whose type and object come from the parameter,
		// unless tracing is disabled.
		TraceStack.run(trace.getA(), trace.getB(), new TraceTask() {
			@Override
			public void run() {
				innerRun();
			}
		});
	}

	/**
	 * 并行的通道数：启动方案的线程数上限；API调用（有收集器或外部写入器）、要求单个事务、层次结构数据时只用一条
	 */
	private int getThreadCount() {
		// For example, a thread upper bound of 4 with no collector, no external writer, no
		// rollback-on-error and no parent field gives 4 lanes. A bound of 0 or below still gives 1
		// lane.
		if (collector != null || externalWriter || param.isRollbackOnError() || param.getTargetParentField() != null) {
			return 1;
		}
		return Math.max(1, param.getThreadUBound());
	}

	private void innerRun() {
		String taskId = param.getExecutionId();
		// The running and aborted flags are reset at the start of every run. The task is
		// registered under the execution id and unregistered in finally, even when a lane throws.
		running = true;
		aborted = false;
		SignalManager.registerTask(taskId);
		try {
			DataCopyDebugger.attachBreakpoints(param);
			int threads = getThreadCount();
			// The counter is told how many lanes will run before any lane starts.
			param.getCounter().setThreadCount(threads);
			List<Lane> lanes = new ArrayList<Lane>(threads);
			lanes.add(main);
			for (int i = 1; i < threads; i++) {
				lanes.add(new Lane());
			}
			runLanes(lanes);
		} finally {
			running = false;
			SignalManager.unregisterTask(taskId);
			// The shared input is disposed only here, after every lane has finished or failed.
			input.dispose();
		}
	}

	private void runLanes(List<Lane> lanes) {
		// The request context and the current task list are captured on the calling thread. Each
		// worker gets its own copy of the context and registers as a sub-task of those tasks.
		final RequestContext ctx = RequestContext.get();
		final List<String> tasks = SignalManager.currentTasks();
		List<Thread> threads = new ArrayList<Thread>(lanes.size() - 1);
		for (final Lane lane : lanes.subList(1, lanes.size())) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					RequestContext.set(ctx == null ? null : ctx.copy());
					SignalManager.registerOnSubTaskBegin(tasks);
					try {
						lane.run();
					} finally {
						SignalManager.unregisterOnSubTaskEnd();
					}
				}
			}, "isc-data-copy-" + param.getExecutionId());
			t.setDaemon(true);
			threads.add(t);
			t.start();
		}
		// The main lane runs on the caller's thread only after all worker threads have been
		// started.
		main.run();
		Throwable error = main.error;
		// Every worker is joined, even after an error, so the lanes' error fields are read only
		// after their threads have ended. An interrupt restores the interrupt flag and sets
		// aborted.
		for (int i = 0; i < threads.size(); i++) {
			try {
				threads.get(i).join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				aborted = true;
			}
			Throwable e = lanes.get(i + 1).error;
			if (error == null) {
				error = e;
			} else if (e != null && e != error) {
				error.addSuppressed(e);
			}
		}
		if (error != null) {
			throw D.e(error);
		}
	}

	/**
	 * 一条复制通道：自有的映射与目标写入器，从共享的源数据读取，直到读完或中止
	 */
	private class Lane {
		final DataCopyMapping mapping = new DataCopyMapping(param);
		final DataCopyOutput output = new DataCopyOutput(param, writer);
		/** 批量写入时尚未得到处理结果的行 */
		final List<Map<String, Object>[]> pending = new ArrayList<Map<String, Object>[]>();
		volatile Map<String, Object> lastSrc;
		volatile Map<String, Object> lastTar;
		Throwable error;

		/**
		 * On success the lane commits the output and then completes every row still pending. On
		 * failure it sets aborted so the other lanes stop reading, marks unresolved pending rows
		 * as failed and rolls back the output. Errors from those cleanup steps are attached to the
		 * first error. The output is disposed in every case.
		 */
		void run() {
			try {
				copyAll();
				commit();
				flushPending(true, false);
			} catch (Throwable e) {
				aborted = true;
				error = e;
				try {
					flushPending(true, true);
				} catch (Throwable x) {
					e.addSuppressed(x);
				}
				try {
					output.rollback(e);
				} catch (Throwable x) {
					e.addSuppressed(x);
				}
			} finally {
				output.dispose();
			}
		}

		private void commit() {
			try {
				output.commit();
			} catch (BizBatchException e) {
				// 失败的行已带有错误信息，逐行记录；失败时继续执行的方案不因此中止
				if (param.isBreakOnError()) {
					throw e;
				}
			}
		}

		private Map<String, Object> read() {
			// Returning null here ends copyAll for this lane as soon as any lane has aborted.
			if (aborted) {
				return null;
			}
			// The lock is needed because all lanes read from the same input object.
			synchronized (input) {
				return input.read();
			}
		}

		private void copyAll() {
			for (Map<String, Object> src = read(); src != null; src = read()) {
				// The cancel signal is checked before each row, so a cancelled task stops between
				// rows.
				SignalManager.checkCancelSignal();
				copy(src);
			}
		}

		private void copy(Map<String, Object> src) {
			// lastSrc and lastTar record the row being handled; ExecutionLogRetry reads lastTar to
			// find the outcome.
			lastSrc = src;
			lastTar = null;
			// A row marked as ignored is neither translated nor written. It gets a NOP target that
			// carries the source's $reason and is completed straight away.
			if (MarkedReader.isIgnored(src)) {
				Map<String, Object> tar = new LinkedHashMap<String, Object>(4);
				tar.put(ACTION, SaveDataType.NOP);
				MarkedReader.mark(tar);
				tar.put("$reason", src.get("$reason"));
				lastTar = tar;
				complete(src, tar, null);
				return;
			}
			Map<String, Object> tar = null;
			try {
				tar = translate(src);
				lastTar = tar;
				output.write(tar);
			} catch (Throwable e) {
				// tar is null when translation failed. When the writer threw before setting
				// $action, the row is marked FAILED here.
				if (tar != null && tar.get(ACTION) == null) {
					tar.put(ACTION, SaveDataType.FAILED);
				}
				// Buffered rows that already have results are completed before this failed row, so
				// they are counted and logged first.
				flushPending(false, false);
				if (e instanceof BizBatchException) {
					// 批量操作部分失败：各行的结果与错误信息已写入行数据
					complete(src, tar, null);
					if (param.isBreakOnError()) {
						throw new HandledException(StringUtil.getMessage(e), e);
					}
					return;
				}
				complete(src, tar, e);
				return;
			}
			// A row with no $action after the write, and with an internal writer, is still
			// buffered in a batch and waits in pending. Otherwise any finished buffered rows are
			// completed before this row.
			if (tar.get(ACTION) == null && !externalWriter) {
				@SuppressWarnings("unchecked")
				Map<String, Object>[] row = new Map[] { src, tar };
				pending.add(row);// 批量写入，待批次提交后才有结果
			} else {
				flushPending(false, false);
				complete(src, tar, null);
			}
		}

		private Map<String, Object> translate(Map<String, Object> src) {
			long start = System.currentTimeMillis();
			try {
				// Attachment files are handled before mapping, and OID mappings are restored after
				// it. Conversion time is added to the counter in finally, so failed conversions
				// are timed as well.
				if (param.supportsFileCopy()) {
					DataCopyAttachment.handleAttachmentFile(param, src);
				}
				Map<String, Object> tar = mapping.translateAll(src);
				DataCopyOidLookup.restoreFromOidMapping(param, src, tar);
				return tar;
			} finally {
				param.getCounter().incConvertTime(System.currentTimeMillis() - start);
			}
		}

		/**
		 * 处理批量写入的行：all 为假时只处理已经得到结果（$action 已设置）的行；
		 * all 为真时处理全部，其中 abort 为真表示批次已失败，还没有结果的行按失败处理
		 */
		private void flushPending(boolean all, boolean abort) {
			if (pending.isEmpty()) {
				return;
			}
			// Finished rows are removed from pending first and completed afterwards, in their
			// original order.
			List<Map<String, Object>[]> done = new ArrayList<Map<String, Object>[]>();
			for (Iterator<Map<String, Object>[]> it = pending.iterator(); it.hasNext();) {
				Map<String, Object>[] row = it.next();
				Map<String, Object> tar = row[1];
				if (!all && tar.get(ACTION) == null) {
					continue;
				}
				it.remove();
				if (abort && tar.get(ACTION) == null) {
					tar.put(ACTION, SaveDataType.FAILED);
				}
				done.add(row);
			}
			for (Map<String, Object>[] row : done) {
				complete(row[0], row[1], null);
			}
		}
	}

	private void complete(Map<String, Object> src, Map<String, Object> tar, Throwable error) {
		// Every row is counted, including rows handed to a collector.
		SaveDataType action = getAction(tar, error);
		count(action);
		if (collector != null) {
			collector.collect(src, tar, action, error);
		} else {
			afterRow(src, tar, action, error);
		}
		if (error != null && param.isBreakOnError()) {
			// Without a collector the row log already holds the error, so a HandledException is
			// thrown. With a collector the original error is rethrown.
			if (collector == null) {
				// 行日志已记录，不再重复记录
				throw new HandledException(StringUtil.getMessage(error), error);
			}
			throw D.e(error);
		}
	}

	private static SaveDataType getAction(Map<String, Object> tar, Throwable error) {
		// A row with an error or no target counts as FAILED. A string $action is converted by enum
		// name, and a missing $action gives UNKNOWN.
		if (error != null || tar == null) {
			return SaveDataType.FAILED;
		}
		Object action = tar.get(ACTION);
		if (action instanceof SaveDataType) {
			return (SaveDataType) action;
		}
		String s = D.s(action);
		return s == null ? SaveDataType.UNKNOWN : SaveDataType.valueOf(s);
	}

	private void count(SaveDataType action) {
		Counter counter = param.getCounter();
		if (action == SaveDataType.FAILED) {
			counter.incFailedCount(1);
		} else if (action == SaveDataType.NOP) {
			counter.incIgnoredCount(1);
		} else {
			counter.incSuccessCount(1);
		}
	}

	private void afterRow(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable error) {
		boolean failed = action == SaveDataType.FAILED;
		DynamicObject log = null;
		// Failed rows are logged until the shared cap is reached, and successful rows are logged
		// only when trace-all is set. For example, with a cap of 100 the 101st failure saves no
		// log, and its relation row gets a log_id of 0. Only failed logs count toward the cap.
		if (failed || param.isTraceAll()) {
			if (!failed || savedLogCount.get() < param.getMaxErrorLogRecordCount()) {
				log = DataCopyTask.saveErrorLog(param, error, src, tar);
				if (log != null && failed) {
					savedLogCount.incrementAndGet();
				}
			}
		}
		if (param.isRecordOidLog()) {
			DataCopyOidLog.saveLog(param, src, tar, log);
		}
		if (failed) {
			DataCopyEvent.Type.OnRowFailed.raiseEvent(param, src, tar, error);
		} else {
			// OID mappings and timestamp logs are saved only for rows that did not fail, and then
			// the success event is raised.
			DataCopyOidLookup.saveOidMapping(param, src, tar);
			DataCopyTsLog.saveTsLog(param, src);
			DataCopyEvent.Type.OnRowSuccess.raiseEvent(param, src, tar, null);
		}
	}
}
