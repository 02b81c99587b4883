/*
 * Counts the outcome of a parse run: translatable methods, records saved, and methods skipped
 * because their number already exists.
 */
package kd.isc.iscb.platform.core.mservice;

public class Result {
	private int total;
	private int successCount;
	private int ignoreCount;

	/**
	 * success stays true until setError is called, which also keeps the throwable for the caller.
	 */
	private boolean success = true;
	private Throwable error;

	public boolean isSuccess() {
		return success;
	}

	public void incTotal() {
		total++;
	}

	public void incSuccessCount() { this.successCount++; }

	public void incignoreCount() { this.ignoreCount++; }

	public void setError(Throwable error) {
		this.success = false;
		this.error = error;
	}

	public int getTotal() {
		return total;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getIgnoreCount() {
		return ignoreCount;
	}

	public Throwable getError() {
		return error;
	}
}
