/*
 * Contract each queued task implements: an ID for de-duplication, the run body and a job flag.
 */
package kd.isc.iscb.platform.core.task;

/**
 * <p>集成云的异步任务：由任务管理器按账套排队后在工作线程中执行</p>
 */
public interface Task {

	/** 任务ID，同一ID的任务在队列中只保留一个；返回null表示不提供任务ID */
	String getId();

	/** 执行任务 */
	void run();

	/** 是否后台任务（JobEngine 的任务），用于统计账套的繁忙程度 */
	default boolean isJob() {
		return false;
	}
}
