/*
 * Runs submitted tasks on a bounded thread pool, using `TaskQueue` to share threads fairly between
 * accounts. Every access to the queue goes through this object's monitor, because the queue has no
 * locking of its own. `submit` enqueues the task and starts a `Worker` if fewer than `MAX_THREADS`
 * are running. Each `Worker` keeps taking tasks until none are ready. It runs each one under its
 * saved request context and trace, then calls `release` so the account's slot is freed. The static
 * `runningTasks` map records tasks while they execute for `getRunningTasks` diagnostics.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.ThreadLocals;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.encoding.Murmur;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceTask;

public final class TaskWorker {

	public void submit(Task task) {
		submit(task, RequestContext.get());
	}

	public void submit(Task task, RequestContext ctx) {
		TraceItem current = TraceStack.current();
		submit(task, current, ctx);
	}

	public void submitWithoutTrace(Task task) {
		submit(task, null, RequestContext.get());
	}

	public synchronized void submit(Task task, TraceItem current, RequestContext ctx) {
		if (ctx == null)
			throw new NullPointerException("ctx is null.");
		// Throws `OutOfTaskQueueException` when the queue is full, before any worker is started.
		task_queue.in(ctx, new Triple<TraceItem, Task, RequestContext>(current, task, ctx));
		/*
		 * 确保 running_count<=MAX_THREADS
		 */
		this.startWorkThread();
	}

	public synchronized Set<String> getBusyAccounts() {
		return task_queue.getBusyAccounts();
	}

	public synchronized int getQueueSize() {
		return task_queue.size();
	}

	public synchronized boolean exists(String taskId) {
		return this.task_queue.containsTask(taskId);
	}

	private synchronized void startWorkThread() {
		// At most `MAX_THREADS` workers exist at once; beyond that, queued tasks wait for an
		// existing worker's loop.
		if (running_count < MAX_THREADS) {
			running_count++;
			workerThreadPool.execute(new Worker());
		}
	}

	private synchronized void decRunningCount() {
		running_count--;
		// If tasks are still ready when a worker quits (for example, a queue unblocked by its last
		// release), a replacement starts, so those tasks don't wait for the next submit.
		if (task_queue.hasReadyTasks()) {
			startWorkThread();
		}
	}

	private synchronized Triple<TraceItem, Task, RequestContext> take() {
		if (task_queue.hasReadyTasks()) {
			// `out` can still return null for an empty queue found in the ready set, which ends
			// the calling worker's loop.
			return task_queue.out();
		}
		return null;
	}

	private static void execute(RequestContext ctx, Task task, TraceItem current) {
		if (ctx == null)
			throw new NullPointerException("ctx is null.");
		if (task == null)
			throw new NullPointerException("task is null.");
		// A null trace comes from `submitWithoutTrace`; such tasks run without `TraceStack`
		// wrapping.
		if (current == null) {
			innerExecute(ctx, task);
		} else {
			executeWithTrace(ctx, task, current);
		}
	}

	private static void executeWithTrace(final RequestContext ctx, final Task task, TraceItem current) {
		TraceStack.trace(current, new TraceTask() {

			@Override
			public void run() {
				innerExecute(ctx, task);
			}
		});
	}

	private static void innerExecute(RequestContext ctx, Task task) {
		runningTasks.put(task, new Triple<RequestContext, Thread, Long>(ctx, Thread.currentThread(),
				System.currentTimeMillis()));
		try {
			// Installs the submitter's context on this pool thread; the worker clears it
			// afterwards with `ThreadLocals.release()`.
			RequestContextCreator.restoreForMQ(ctx);
			task.run();
		} catch (Throwable e) {
			String id = task.getId() + "@" + ctx.getAccountId() + ":" + ctx.getTenantCode();
			log.warn("isc_task_failed. task=" + id, e);
		} finally {
			// Removal in `finally` keeps a finished or failed task out of the diagnostics.
			runningTasks.remove(task);
		}

	}

	/**
	 * Must run on the worker thread that took the task, since `TaskQueue.done` uses a
	 * thread-local.
	 */
	private synchronized void release() {
		task_queue.done();
	}

	synchronized int tasksBefore(String taskId) {
		return task_queue.tasksBefore(taskId);
	}

	private class Worker implements Runnable {

		@Override
		public void run() {
			try {
				executeTask();
			} finally {
				decRunningCount();
			}
		}

		private void executeTask() {
			Triple<TraceItem, Task, RequestContext> p;
			while ((p = take()) != null) {
				String tagName = p.getB().toString() + '@' + p.getC().getAccountId();

				try {
					try (MemSpanTrace span = MemSpanTrace.create("isc_task", tagName)) {
						try {
							execute(p.getC(), p.getB(), p.getA());
						} finally {
							// Releasing before `take()` lets this worker pick up more tasks from
							// the same account if it just dropped under its threshold.
							release();
						}
					}
				} finally {
					/*
					 * 任务执行时恢复了请求上下文，意味着当前线程用完了就要清除线程本地变量
					 */
					ThreadLocals.release();
				}
			}
		}

	};

	private int running_count = 0;
	private TaskQueue task_queue;

	private final ThreadPool workerThreadPool;
	private final int MAX_THREADS;

	/**
	 * The first list entry describes the server; each further entry describes one executing task.
	 */
	public static List<Map<String, Object>> getRunningTasks() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(32);

		Map<String, Object> env = new LinkedHashMap<String, Object>(8);
		TenantInfo tenant = LicenseCache.getTenant();
		env.put("serverId", NetUtil.getServerId());
		env.put("getStartTime", tenant.getStartTime());
		list.add(env);

		RequestContext current = RequestContext.get();

		long now = System.currentTimeMillis();
		for (Map.Entry<Task, Triple<RequestContext, Thread, Long>> item : runningTasks.entrySet()) {

			Map<String, Object> e = new LinkedHashMap<String, Object>(8);
			RequestContext ctx = item.getValue().getA();
			String tenantId = ctx.getTenantId();
			String accountId = ctx.getAccountId();
			// A trailing "*" on the class name marks tasks of the caller's own account.
			String suffix = current.getAccountId().equals(accountId) ? "*" : "";
			e.put("class", item.getKey().getClass().getName() + suffix);
			e.put("startTime", new Timestamp(item.getValue().getC()));
			e.put("elpasedTime", (now - item.getValue().getC()) + "ms");
			e.put("thread", item.getValue().getB().getName());
			// Tenant and account ids are shown only as a short fragment plus a Murmur hash.
			e.put("tenant", tenantId.substring(0, 1) + "_" + Murmur.calc32(tenantId));
			e.put("account", accountId.substring(accountId.length() - 4) + "_" + Murmur.calc32(accountId));

			list.add(e);
		}
		return list;
	}

	private static final Log log = LogFactory.getLog(TaskWorker.class);

	private static final Map<Task, Triple<RequestContext, Thread, Long>> runningTasks = new ConcurrentHashMap<Task, Triple<RequestContext, Thread, Long>>(
			128);

	public TaskWorker(String threadPoolName, int maxThreadCount) {
		this.MAX_THREADS = maxThreadCount;
		// The pool has no core threads and allows twice `MAX_THREADS`. The queue receives the raw
		// count and raises it to at least 5 for its own thresholds.
		this.workerThreadPool = ThreadPools.newCachedThreadPool(threadPoolName, 0, MAX_THREADS * 2, "iscb");
		this.task_queue = new TaskQueue(maxThreadCount);
	}
}
