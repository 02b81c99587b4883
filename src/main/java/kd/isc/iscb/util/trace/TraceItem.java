/*
 * Represents one traced operation with its parent, start time and a nesting counter that turns
 * tracing off while it is positive. A child made under a disabled parent starts at one, but later
 * calls on either item never change the other's counter.
 */
package kd.isc.iscb.util.trace;

/**
 * 一个跟踪项：记录正在执行的操作（类型、标题、对象标识）和其上级跟踪项。
 * 跟踪可临时关闭（如执行登录脚本时不记录细节），disableTrace 与 enableTrace 须成对调用，可嵌套。
 */
public class TraceItem {

	private final String type;
	private final String title;
	private final Object id;
	private final TraceItem parent;
	private final long startTime = System.currentTimeMillis();
	private int disabled;

	public TraceItem(String type, String title, Object id, TraceItem parent) {
		this.type = type;
		this.title = title;
		this.id = id;
		this.parent = parent;
		this.disabled = parent != null && parent.isDisableTrace() ? 1 : 0;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public Object getId() {
		return id;
	}

	public TraceItem getParent() {
		return parent;
	}

	public long getStartTime() {
		return startTime;
	}

	public synchronized void disableTrace() {
		disabled++;
	}

	public synchronized void enableTrace() {
		// An unmatched enableTrace at zero is ignored, so the counter never goes negative.
		if (disabled > 0) {
			disabled--;
		}
	}

	public synchronized boolean isDisableTrace() {
		return disabled > 0;
	}

	@Override
	public String toString() {
		return type + ":" + title + "(" + id + ")";
	}
}
