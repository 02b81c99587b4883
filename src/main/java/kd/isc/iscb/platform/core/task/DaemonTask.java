package kd.isc.iscb.platform.core.task;

/**
 * <p>守护任务（标记接口）：不排队，到期后直接在守护线程池中执行，用于监控、心跳等周期性任务</p>
 */
public interface DaemonTask extends Task {

}
