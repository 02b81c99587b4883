package kd.isc.iscb.platform.core.task;

/**
 *<p>作用类型相互排斥的任务类型，标记接口</p>
 */
public interface MutexTask extends Task {

}
