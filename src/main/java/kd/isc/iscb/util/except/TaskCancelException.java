/*
 * Carries only a message; FlowRuntime rethrows it without marking any execution as failed.
 */
package kd.isc.iscb.util.except;

/**
 * 任务被取消时抛出，收到后应停止执行，不重试。
 */
public class TaskCancelException extends IscBizException {

	private static final long serialVersionUID = 6214783046125113579L;

	public TaskCancelException(String message) {
		super(message);
	}
}
