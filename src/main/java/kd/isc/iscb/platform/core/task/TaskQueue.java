/*
 * Keeps waiting tasks in one FIFO queue per account and hands them out fairly across accounts,
 * with no locking of its own, so callers must serialize every call. `in` appends a task to its
 * account's queue and may move that queue into `readyQueues`. `out` takes the head of the first
 * ready queue, counts it as running and records that queue in a thread-local. `done`, called later
 * on the same thread, lowers that running count. A queue is ready only while it has tasks and
 * fewer running tasks than `getThreshold()`, which shrinks as more accounts have work.
 */
package kd.isc.iscb.platform.core.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.data.RollMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.trace.TraceItem;

public class TaskQueue {

	/**
	 * The thread count is raised to at least 5. The per-queue cap divides it by log10(5·accounts −
	 * 4) + 1: with 10 accounts that is 20 / 2.66 ≈ 7, and with one account the cap equals
	 * `maxThreads`.
	 */
	public TaskQueue(int maxThreads) {
		maxThreads = Math.max(maxThreads, 5); // note: if maxThreads<5
		this.maxThreads = maxThreads;
		this.maxThreshold = (int) Math.max(2, maxThreads / (Math.log10(TOTAL_ACCOUNTS * 5 - 4) + 1));
	}

	private int maxThreads;
	private int maxThreshold;

	/**
	 * Holds the queues that `out` may take from; an account's queue sits in either this map or
	 * `blockedQueues`, never both.
	 */
	private RollMap<String, SimpleQueue> readyQueues = new RollMap<String, SimpleQueue>(128); // Write operations are
																								// guarded by external.
	private HashMap<String, SimpleQueue> blockedQueues = new HashMap<String, SimpleQueue>(16);
	private HashMap<String, SimpleQueue> emptyQueues = new HashMap<String, SimpleQueue>(16);

	/**
	 * Indexes every waiting task by id; duplicate ids are rejected, and `size()` reports its
	 * count.
	 */
	private HashMap<String, Triple<TraceItem, Task, RequestContext>> tasks = new HashMap<String, Triple<TraceItem, Task, RequestContext>>(
			256);

	/**
	 * Set by `pollFirst` so that `done()` on the same thread knows which queue's running count to
	 * lower.
	 */
	private static final ThreadLocal<SimpleQueue> currentQueue = new ThreadLocal<SimpleQueue>();

	private static int TOTAL_ACCOUNTS;

	static {
		// Read once at class initialization; any failure of the account lookup falls back to 10.
		try {
			TOTAL_ACCOUNTS = Math.max(1, AccountUtils.getAllAccountsOfCurrentEnv().size());
		} catch (Throwable t) {
			TOTAL_ACCOUNTS = 10;
		}
	}

	public boolean containsTask(String taskId) {
		return false;
	}

	public void in(RequestContext ctx, Triple<TraceItem, Task, RequestContext> t) {
		// The check runs before insertion, so the map can reach one entry over the limit before
		// rejecting.
		if (tasks.size() > getMaxQueueSize()) {
			throw new OutOfTaskQueueException(String.format(ResManager.loadKDString(
					"ISC任务队列的长度已超过最大配置值：%s,请检查配置不合理的任务并尽快修复。", "TaskQueue_2", "isc-iscb-platform-core", new Object[0]),
					getMaxQueueSize()));
		}
		// A task whose id is already waiting is silently ignored.
		if (tasks.putIfAbsent(t.getB().getId(), t) == null) {
			String accountId = ctx.getAccountId();
			SimpleQueue q = getQueue(accountId);
			enqueue(t, q);
			tryMoveToReady(q);
		}
	}

	private int getMaxQueueSize() {
		String s = System.getProperty("ISC_TASK_QUEUE_MAX_SIZE");
		if (s == null) {
			return 200000;
		}
		// Without the property, the limit defaults to 200000.
		return D.i(s);
	}

	public int tasksBefore(String taskId) {
		if (!tasks.containsKey(taskId)) {
			return -1;
		}
		// Counts positions in the caller's own account queue; -1 means the id is not waiting
		// there.
		SimpleQueue q = getQueue(RequestContext.get().getAccountId());
		int count = 0;
		for (Triple<TraceItem, Task, RequestContext> t : q.tasks) {
			if (taskId.equals(t.getB().getId())) {
				return count;
			}
			++count;
		}
		return -1;
	}

	private SimpleQueue getQueue(String accountId) {
		SimpleQueue q = blockedQueues.get(accountId);
		if (q != null) {
			return q;
		}
		q = readyQueues.get(accountId);
		if (q != null) {
			return q;
		}

		// An account with no queue gets a new, unregistered one that starts blocked; `in`
		// registers it through `tryMoveToReady`.
		return new SimpleQueue(accountId);
	}

	public Triple<TraceItem, Task, RequestContext> out() {
		Map.Entry<String, SimpleQueue> e = readyQueues.first();
		if (e == null) {
			log.warn("就绪队列组是空的。");
			return null;
		}

		SimpleQueue q = e.getValue();

		if (q.tasks.isEmpty()) {
			return handleUnexpectedEmptyQueue(q);
		}

		// `readyQueues` only holds non-empty queues that are under their threshold, so the head is
		// taken here.
		return pollFirst(q);
	}

	private Triple<TraceItem, Task, RequestContext> pollFirst(SimpleQueue q) {
		currentQueue.set(q);
		Triple<TraceItem, Task, RequestContext> t = dequeue(q);
		++q.runningCount;
		// Removing the id lets the same task be submitted again while it runs.
		tasks.remove(t.getB().getId());
		tryMoveToBlocked(q);
		return t;
	}

	private Triple<TraceItem, Task, RequestContext> dequeue(SimpleQueue q) {
		Triple<TraceItem, Task, RequestContext> t = q.tasks.removeFirst();
		if (t.getB().isJob()) {
			// `jobCount` tracks queued jobs, not running ones, and feeds `getBusyAccounts`.
			--q.jobCount;
		}
		return t;
	}

	private void enqueue(Triple<TraceItem, Task, RequestContext> t, SimpleQueue q) {
		q.tasks.addLast(t);
		if (t.getB().isJob()) {
			++q.jobCount;
		}
	}

	private Triple<TraceItem, Task, RequestContext> handleUnexpectedEmptyQueue(SimpleQueue q) {
		log.warn("空队列混入了就绪队列组中，队列是：" + q.account);
		tryMoveToBlocked(q);
		return null;
	}

	/**
	 * Must run on the thread that called `out`; otherwise the thread-local is null and nothing is
	 * released.
	 */
	public void done() {
		SimpleQueue q = currentQueue.get();
		if (q != null) {
			--q.runningCount;
			tryMoveToReady(q);
		} else {
			log.warn("当前队列为空，不需要回收。");
		}
	}

	public boolean hasReadyTasks() {
		return !readyQueues.isEmpty();
	}

	public Set<String> getBusyAccounts() {
		HashSet<String> accounts = new HashSet<String>(16);
		for (SimpleQueue q : readyQueues.values()) {
			collectBusyAccount(accounts, q);
		}
		for (SimpleQueue q : blockedQueues.values()) {
			collectBusyAccount(accounts, q);
		}
		return accounts;
	}

	/**
	 * Marks an account busy when more jobs are waiting than the current per-queue threshold.
	 */
	private void collectBusyAccount(HashSet<String> accounts, SimpleQueue q) {
		int threshold = getThreshold();
		if (q.jobCount > threshold) {
			accounts.add(q.account);
		}
	}

	public int size() {
		return tasks.size();
	}

	private void tryMoveToBlocked(SimpleQueue q) {
		if (!q.isBlocked && shouldBeBlocked(q)) {
			q.isBlocked = true;
			readyQueues.remove(q.account);
			blockedQueues.put(q.account, q);
		}

		// Queues stay registered when empty; `emptyQueues` lets `getThreshold` leave them out of
		// the count.
		if (q.tasks.isEmpty()) {
			emptyQueues.put(q.account, q);
		}
	}

	private void tryMoveToReady(SimpleQueue q) {
		if (q.isBlocked && !shouldBeBlocked(q)) {
			q.isBlocked = false;
			readyQueues.put(q.account, q);
			blockedQueues.remove(q.account);
		}

		if (!q.tasks.isEmpty()) {
			emptyQueues.remove(q.account);
		}
	}

	private boolean shouldBeBlocked(SimpleQueue q) {
		return q.tasks.isEmpty() || q.runningCount >= getThreshold();
	}

	private int getThreshold() {
		// Example: 20 threads, 3 non-empty queues → 20 / 4 = 5, then capped to [1, maxThreshold].
		int queueCount = blockedQueues.size() + readyQueues.size() - emptyQueues.size();
		int threshold = maxThreads / Math.max(queueCount + 1, 1);// "+1"为预留队列的空位
		return Math.min(maxThreshold, Math.max(1, threshold));
	}

	private static class SimpleQueue {

		private SimpleQueue(String account) {
			this.account = account;
		}

		private String account;
		private int jobCount = 0;
		/**
		 * Starts blocked so that the first `tryMoveToReady` inserts it into `readyQueues`.
		 */
		private boolean isBlocked = true;
		private int runningCount = 0;
		private LinkedList<Triple<TraceItem, Task, RequestContext>> tasks = new LinkedList<Triple<TraceItem, Task, RequestContext>>();
	}

	private static final Log log = LogFactory.getLog(TaskQueue.class);

}
