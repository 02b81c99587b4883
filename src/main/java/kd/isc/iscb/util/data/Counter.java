/*
 * Sums values over a sliding time window made of fixed ring cells. Each cell remembers which time
 * slot it holds and is zeroed when a newer slot reuses it, so stale counts never leak into a sum.
 */
package kd.isc.iscb.util.data;

/**
 * 滑动窗口计数器：时间按 interval 毫秒分段，保留最近 intervals 段，窗口外的计数自动过期。
 * 线程安全。
 */
public class Counter {

	private final long interval;
	private final long[] values;
	/**
	 * The slot number (time divided by interval) currently stored in each cell; -1 marks a cell
	 * that has never been used.
	 */
	private final long[] slots;

	public Counter(long interval, int intervals) {
		this.interval = interval;
		this.values = new long[intervals];
		this.slots = new long[intervals];
		for (int i = 0; i < intervals; i++) {
			slots[i] = -1;
		}
	}

	private int index(long slot) {
		// Example: with interval 1000 and 5 cells, time 12,345 ms is slot 12 and maps to cell 2;
		// slot 17 reuses cell 2 and resets it to 0.
		int i = (int) (slot % values.length);
		if (slots[i] != slot) {
			slots[i] = slot;
			values[i] = 0;
		}
		return i;
	}

	/** 设置当前时间段的值 */
	public synchronized void set(long value) {
		values[index(System.currentTimeMillis() / interval)] = value;
	}

	/** 累加当前时间段的值 */
	public synchronized void inc(long delta) {
		values[index(System.currentTimeMillis() / interval)] += delta;
	}

	/** 窗口内的总计 */
	public synchronized long get() {
		long current = System.currentTimeMillis() / interval;
		long sum = 0;
		for (int i = 0; i < values.length; i++) {
			// Only slots in the range from current minus length (exclusive) to current are
			// counted; with current 17 and 5 cells, that is slots 13 to 17.
			if (slots[i] > current - values.length && slots[i] <= current) {
				sum += values[i];
			}
		}
		return sum;
	}

	/** 窗口内每个时间段的平均值 */
	public synchronized double avg() {
		// Divides by the cell count, so slots that saw no activity lower the average.
		return (double) get() / values.length;
	}
}
