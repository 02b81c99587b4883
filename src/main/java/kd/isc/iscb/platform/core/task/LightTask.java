package kd.isc.iscb.platform.core.task;

/**
 * <p>短小任务（标记接口）：在短任务队列中执行，不与大任务争抢线程</p>
 */
public interface LightTask extends Task {

}
