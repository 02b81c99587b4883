/*
 * In-memory delayed-task scheduler. submit pushes an Item onto a Heap compared by scheduled time.
 * One waiting thread pops the top item once it falls due and hands it to DaemonTaskManager,
 * LightTaskManager, MutexTaskManager or TaskManager, chosen by the task's marker interface. The
 * queue and the waiting flag are only touched under the class monitor, and submit uses notifyAll
 * to wake a waiter so it recomputes its wait. When the heap empties, the thread ends and
 * setNoWaiting restarts one if items arrived in between.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.data.Heap;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

/**
 * <p>定时调度任务管理类，任务到期后按类型提交给对应的任务管理器执行</p>
 */
public class ScheduleManager {
	/**
	 * <p>提交调度任务</p>
	 * @param task:调度任务
	 * @param seconds:延迟时间（秒）
	 */
	public static void submit(Task task, int seconds) {
		int delay = Math.max(seconds * 1000, 20);//若(seconds*1000)>=20，则delay=(seconds*1000),否则delay=20
		submit(task, System.currentTimeMillis() + delay);
	}

	/**
	 * <p>提交调度任务</p>
	 * @param task：任务
	 * @param ctx：请求上下文
	 * @param seconds：延迟时间（秒）
	 */
	public static void submit(Task task, RequestContext ctx, int seconds) {
		// Seconds of 0 or below still schedule the task 20 ms from now; 2 seconds gives now +
		// 2000.
		int delay = Math.max(seconds * 1000, 20);
		submit(task, ctx, System.currentTimeMillis() + delay);
	}

	/**
	 * <p>提交调度任务</p>
	 * @param task：任务
	 * @param scheduledTime：计划执行时间（毫秒）
	 */
	public static void submit(Task task, long scheduledTime) {
		// Uses the calling thread's RequestContext. If none is set, the overload below throws
		// NullPointerException.
		submit(task, RequestContext.get(), scheduledTime);
	}

	/**
	 * <p>提交调度任务</p>
	 * @param task：任务
	 * @param ctx：请求上下文
	 * @param scheduledTime：计划执行时间（毫秒）
	 */
	public static synchronized void submit(Task task, RequestContext ctx, long scheduledTime) {
		if (ctx == null) {
			throw new NullPointerException("ctx is null.");
		}
		if (task == null) {
			throw new NullPointerException("task is null.");
		}
		// The Item also captures the submitting thread's TraceManager.current(), which is passed
		// on to the light, mutex and plain task managers.
		Item item = new Item(task, scheduledTime, ctx);
		queue.push(item);
		// A waiter may be blocked in pause on a later top item, so notifyAll makes it re-read the
		// top; with no waiter, a new thread is started. Both branches run under the class lock,
		// keeping waiting and the heap consistent.
		if (waiting) {
			ScheduleManager.class.notifyAll();
		} else {
			startWaitingThread();
		}
	}

	/**
	 * <p>获取待执行任务清单</p>
	 */
	public static synchronized List<Map<String, Object>> getTaskInfos() {
		// The first entry describes the server, account and master state. Each further entry
		// describes one queued item, listed in the Heap's iteration order.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(queue.size() + 1);

		Map<String, Object> env = new LinkedHashMap<String, Object>(8);
		TenantInfo tenant = LicenseCache.getTenant();
		env.put("serverId", NetUtil.getServerId());
		env.put("accountId", tenant.getCurrentAccount().getAccountId());
		env.put("getStartTime", tenant.getStartTime());
		env.put("isMaster", JobEngine.isMaster());
		env.put("masters", JobEngine.getMasters());
		list.add(env);

		RequestContext current = RequestContext.get();
		for (Item item : queue) {
			Map<String, Object> e = new LinkedHashMap<String, Object>(8);
			RequestContext ctx = item.ctx;
			String tenantId = ctx.getTenantId();
			String accountId = ctx.getAccountId();
			// Items belonging to the caller's own account get a trailing asterisk on the class
			// name, and tenant and account ids are masked with StringUtil.hashMask.
			String suffix = current.getAccountId().equals(accountId) ? "*" : "";
			e.put("class", item.task.getClass().getName() + suffix);
			e.put("scheduleTime", new Timestamp(item.scheduledTime));
			e.put("tenant", StringUtil.hashMask(tenantId, 1));
			e.put("account", StringUtil.hashMask(accountId, 4));
			list.add(e);
		}
		return list;
	}

	/**
	 * <p>等待线程结束；队列非空时重新启动等待线程</p>
	 */
	private static synchronized void setNoWaiting() {
		// The waiter calls this on exit under the class lock. A submit that arrived after the
		// thread's last hasTask check saw waiting still true and only called notifyAll, so this
		// restart keeps that item from being stranded.
		waiting = false;
		if (!queue.isEmpty()) {
			startWaitingThread();
		}
	}

	/**
	 * <p>启动等待线程，依次取出到期任务并提交执行</p>
	 */
	private static void startWaitingThread() {
		// Set before the thread starts, so a concurrent submit does not start a second waiter;
		// every caller holds the class lock.
		waiting = true;
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// hasTask and pop each take the class lock separately. While pop waits, it
					// releases the lock, so submit can still push.
					while (hasTask()) {
						Item i = pop();
						Task task = i.task;
						if (task instanceof DaemonTask) {
							// Daemon tasks are submitted without the captured trace item, unlike
							// the other three kinds.
							DaemonTaskManager.submit((DaemonTask) task, i.ctx);
						} else if (task instanceof LightTask) {
							LightTaskManager.submit((LightTask) task, i.current, i.ctx);
						} else if (task instanceof MutexTask) {
							MutexTaskManager.submit((MutexTask) task, i.current, i.ctx);
						} else {
							TaskManager.submit(task, i.current, i.ctx);
						}
					}
				} catch (Throwable e) {
					log.warn(e);
				} finally {
					setNoWaiting();
				}
			}
		});
	}

	private static synchronized boolean hasTask() {
		return !queue.isEmpty();
	}

	private static synchronized Item pop() {
		// The top is re-read after every wake-up, because a submit may have pushed a new item or
		// the wait may end early. For example, a top due 500 ms from now leads to wait(500).
		while (true) {
			long now = System.currentTimeMillis();
			long timeout = queue.top().scheduledTime;
			if (now >= timeout) {
				return queue.pop();
			} else {
				pause(now, timeout);
			}
		}
	}

	/**
	 * <p>等待任务</p>
	 * @param now：当前时间
	 * @param timeout：计划执行时间
	 */
	private static synchronized void pause(long now, long timeout) {
		try {
			// delay is always positive here, because pop calls pause only when now < timeout. wait
			// therefore never gets 0, which would mean waiting with no time limit.
			long delay = timeout - now;
			ScheduleManager.class.wait(delay);
		} catch (InterruptedException e) {
			log.warn(e);
			Thread.currentThread().interrupt();
		}
	}

	private static boolean waiting = false;
	private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("ISC_TASK_SCHEDULE", 0, 2);
	private static final Log log = LogFactory.getLog(TaskManager.class);

	/**
	 * Shared pending items; every access to queue happens inside a synchronized static method.
	 */
	private static final Heap<Item> queue = new Heap<Item>();

	/**
	 * <p>封装份准备好要提交的任务类</p>
	 */
	private static class Item implements Comparable<Item> {
		private Task task;
		private long scheduledTime;
		private RequestContext ctx;
		private TraceItem current;

		private Item(Task task, long scheduledTime, RequestContext ctx) {
			this.task = task;
			this.scheduledTime = scheduledTime;
			this.ctx = ctx;
			current = TraceManager.current();
		}

		@Override
		public int compareTo(Item o) {
			// Orders by scheduledTime alone, so two items due in the same millisecond compare
			// equal.
			return Long.compare(scheduledTime, o.scheduledTime);
		}

	}

}
