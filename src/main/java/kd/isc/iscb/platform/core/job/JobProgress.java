/*
 * Maps each job executing on this server to the job and its thread. AbstractJobProxy adds the
 * entry before the job runs and removes it afterwards, and the map feeds the progress notifier and
 * stack dumps.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.misc.Pair;

/**
 * 本服务实例上执行中的后台任务：实时进度与执行线程的堆栈
 */
public class JobProgress {
	private static final Map<Long, Pair<Job, Thread>> RUNNING = new ConcurrentHashMap<Long, Pair<Job, Thread>>();

	static void begin(long jobId, Job job) {
		RUNNING.put(jobId, new Pair<Job, Thread>(job, Thread.currentThread()));
	}

	static void end(long jobId) {
		RUNNING.remove(jobId);
	}

	static Map<Long, Pair<Job, Thread>> running() {
		return RUNNING;
	}

	/** 本机执行中任务的进度，任务不在本机执行时返回null */
	static Job.Progress getProgress(long jobId) {
		Pair<Job, Thread> p = RUNNING.get(jobId);
		if (p == null) {
			return null;
		}
		Job.Progress progress = p.getA().getRealtimeProgress();
		// Without realtime progress, a fallback Progress(1, 0, …) is built from the job's
		// refreshProgress().
		return progress != null ? progress : new Job.Progress(1, 0, p.getA().refreshProgress());
	}

	/** 把本机执行中任务的线程堆栈保存到任务实例上，任务不在本机执行时返回false（广播时由其他节点调用） */
	public static boolean dumpStackTrace(long jobId) {
		Pair<Job, Thread> p = RUNNING.get(jobId);
		if (p == null) {
			return false;
		}
		// Writes the thread name, then each frame as tab plus "at" and the frame, with CRLF line
		// ends; the trace is taken from the live thread while it runs.
		StringBuilder sb = new StringBuilder(p.getB().getName()).append("\r\n");
		for (StackTraceElement e : p.getB().getStackTrace()) {
			sb.append("\tat ").append(e).append("\r\n");
		}
		JobState.saveStackTrace(jobId, sb.toString());
		return true;
	}
}
