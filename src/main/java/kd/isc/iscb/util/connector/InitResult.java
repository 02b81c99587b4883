/*
 * Holds the outcome of an environment check or initialization: an InitStatus plus optional error
 * text. The no-argument constructor and setters allow it to be filled field by field.
 */
package kd.isc.iscb.util.connector;

/**
 * 环境检查或初始化的结果：状态及出错或不一致的说明（可由 JSON 反序列化）
 */
public class InitResult {

	private InitStatus status;
	private String errorStack;

	public InitResult() {
	}

	public InitResult(InitStatus status, String errorStack) {
		this.status = status;
		this.errorStack = errorStack;
	}

	public InitStatus getStatus() {
		return status;
	}

	public void setStatus(InitStatus status) {
		this.status = status;
	}

	public String getErrorStack() {
		return errorStack;
	}

	public void setErrorStack(String errorStack) {
		this.errorStack = errorStack;
	}

	@Override
	public String toString() {
		// Prints only the status when there is no error text, otherwise "status: text", e.g.
		// "INIT_ERROR: message".
		return errorStack == null ? String.valueOf(status) : status + ": " + errorStack;
	}
}
