/*
 * Cancellation signals for running tasks. A thread registers the ids of the tasks it runs in a
 * ThreadLocal set. sendCancelSignal stores a cancel Signal in a local cache and broadcasts the
 * same put, and checkCancelSignal, called on the running thread, throws TaskCancelException if any
 * registered id has a signal. A daemon task that reschedules itself every five seconds drops
 * signals older than three minutes, and unregisterTask removes the id and broadcasts the removal.
 */
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.except.TaskCancelException;

/**
 *	<p>异步任务信号中心(目前主要实现了任务取消功能)
 */
public class SignalManager {
	private static final class Signal {
		private static final String CANCEL = "cancel";
		private String userName;
		private String signal;
		/**
		 * Expiry is fixed at construction: a signal created at time T is removed by the first
		 * sweep after T + 180000 ms.
		 */
		private long timeout = System.currentTimeMillis() + 3 * 60 * 1000L;
		private String taskId;

		private Signal(String userName, String signal, String taskId) {
			this.userName = userName;
			this.signal = signal;
			this.taskId = taskId;
		}
	}

	public static void checkCancelSignal() throws TaskCancelException {
		// With no signals cached on this node, the thread's registered ids are not examined at
		// all.
		if (cache.isEmpty()) {
			return;
		}
		Set<String> set = tasks.get();
		if (set != null) {
			for (String taskId : set) {
				// Throws on the first registered id that has a cancel signal; ids are visited in
				// HashSet order.
				checkCancelSignal(taskId);
			}
		}
	}

	private static void checkCancelSignal(String taskId) {
		Signal params;
		try {
			params = cache.get(taskId);
		} catch (Throwable e) {
			log.warn(e);
			return;
		}
		if (params != null && Signal.CANCEL.equals(params.signal)) {
			Object name = params.userName;
			throw new TaskCancelException(String.format(
					ResManager.loadKDString("根据“%s”的撤销请求，当前任务已终止。", "SignalManager_2", "isc-iscb-platform-core", new Object[0]), name));
		}
	}

	public static void sendCancelSignal(String taskId) {
		// Needs a RequestContext on the calling thread. The user name is stored with the signal
		// and shown in the cancel message.
		String name = RequestContext.get().getUserName();
		putCancelSignal(taskId, name);
		// The local put comes first. innerSaveCancelSignal is then broadcast with the same id and
		// name, so each node that receives it stores the same signal.
		BroadcastService.broadcastMessageWithApp("iscb", SignalManager.class.getName(), "innerSaveCancelSignal",
				new Object[] { taskId, name });
	}

	public static void innerSaveCancelSignal(String taskId, String name) {
		putCancelSignal(taskId, name);
	}

	private static void removeSignal(String taskId) {
		try {
			// Broadcasts only when this node actually held the signal, so the sweep and
			// unregisterTask send nothing for ids that are already gone.
			if (cache.remove(taskId) != null) {
				BroadcastService.broadcastMessageWithApp("iscb", SignalManager.class.getName(), "innerRemoveSignal",
						new Object[] { taskId });
			}
		} catch (Throwable e) {
			log.warn(e);
		}
	}

	public static void innerRemoveSignal(String taskId) {
		cache.remove(taskId);
	}

	private static void putCancelSignal(String taskId, String name) {
		cache.put(taskId, new Signal(name, Signal.CANCEL, taskId));
	}

	public static void unregisterTask(String taskId) {
		if (taskId != null) {
			innerUnregisterTask(taskId);
			removeSignal(taskId);
		}
	}

	private static void innerUnregisterTask(String taskId) {
		Set<String> set = tasks.get();
		if (set != null) {
			set.remove(taskId);
			// The ThreadLocal is cleared once its set is empty, so the thread does not keep an
			// empty set.
			if (set.isEmpty()) {
				tasks.remove();
			}
		}
	}

	public static void registerTask(String taskId) {
		if (taskId != null) {
			innerRegisterTask(taskId);
		}
	}

	public static void registerBackTask(String taskId) {
		if (taskId != null) {
			registerTask(taskId);
		}
	}

	private static void innerRegisterTask(String taskId) {
		Set<String> set = tasks.get();
		if (set == null) {
			set = new HashSet<String>();
			tasks.set(set);
		} else if (set.size() > 100) {
			set.clear();
			log.warn("疑似内存泄漏, 执行中任务注册数超过了100个.");
		}
		set.add(taskId);
	}

	public static List<String> currentTasks() {
		Set<String> set = tasks.get();
		if (set == null) {
			return Collections.emptyList();
		}
		// Returns a copy, which a caller can pass to registerOnSubTaskBegin on another thread
		// without sharing the set.
		return new ArrayList<String>(set);
	}

	public static void registerOnSubTaskBegin(List<String> tasks) {
		// Replaces the thread's set rather than merging into it, so the sub-task thread holds
		// exactly the given ids and stops when any of them is cancelled.
		SignalManager.tasks.set(new HashSet<String>(tasks));
	}

	public static void unregisterOnSubTaskEnd() {
		tasks.remove();
	}

	private static final ThreadLocal<Set<String>> tasks = new ThreadLocal<Set<String>>();

	private static final LocalCache<String, Signal> cache = new LocalCache<String, Signal>(128);

	private static final Log log = LogFactory.getLog(TaskManager.class);

	static {
		// The sweeper is scheduled when the class first loads. Each run resubmits itself in
		// finally, so a failed pass still keeps the 5-second cycle.
		ScheduleManager.submit(new DaemonTask() {

			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				try {
					long now = System.currentTimeMillis();
					for (Signal s : cache.values()) {
						if (s.timeout < now) {
							removeSignal(s.taskId);
						}
					}
				} finally {
					ScheduleManager.submit(this, 5);
				}
			}
		}, 5);
	}
}
