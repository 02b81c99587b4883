/*
 * Static front for the main task queue, a TaskWorker named ISC_TASK sized by threads from
 * ISC_TASK_THREADS with a default of 20. Every submit and query method delegates to it. The class
 * also exposes this node's instance ID and cluster ID.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.trace.TraceItem;

/**
 * <p>大任务管理器：任务按账套排队，由工作线程执行（线程数由 ISC_TASK_THREADS 配置，默认20）</p>
 */
public class TaskManager {
	private static final TaskWorker queue = new TaskWorker("ISC_TASK", threads("ISC_TASK_THREADS", 20));

	/** 本服务实例的ID，格式为：服务器标识:随机串@集群ID */
	private static final String INSTANCE_ID = NetUtil.getServerId() + ":" + UUID.randomUUID().toString().substring(0, 8) + "@"
			+ getClusterId();

	/**
	 * Falls back to def when the count is zero or less, or when reading or converting it throws;
	 * e.g. with def 20, a count of -1 gives 20.
	 */
	static int threads(String key, int def) {
		try {
			int count = D.i(SystemProperties.getWithEnv(key));
			return count <= 0 ? def : count;
		} catch (Exception e) {
			return def;
		}
	}

	public static String getInstanceId() {
		return INSTANCE_ID;
	}

	public static String getClusterId() {
		return Instance.getClusterName();
	}

	public static int getQueueSize() {
		return queue.getQueueSize();
	}

	public static Set<String> getBusyAccounts() {
		return queue.getBusyAccounts();
	}

	public static void submit(Task task) {
		queue.submit(task);
	}

	public static void submit(Task task, RequestContext ctx) {
		queue.submit(task, ctx);
	}

	/**
	 * Package-private: only task-package code submits under an explicit trace item.
	 */
	static void submit(Task task, TraceItem current, RequestContext ctx) {
		queue.submit(task, current, ctx);
	}

	public static int tasksBefore(String taskId) {
		return queue.tasksBefore(taskId);
	}
}
