/*
 * Immutable pass/fail result with an optional error message.
 */
package kd.isc.iscb.platform.core.mservice.check;

/**
 * 微服务工厂类的校验结果
 */
public class CheckResult {
	private final boolean valid;
	private final String errorMsg;

	/** 校验通过 */
	public CheckResult() {
		// A passing result with a null message.
		this(true, null);
	}

	public CheckResult(boolean valid, String errorMsg) {
		this.valid = valid;
		this.errorMsg = errorMsg;
	}

	public boolean isValid() {
		return valid;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
