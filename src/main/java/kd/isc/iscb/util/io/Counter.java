package kd.isc.iscb.util.io;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据传输的计数器（线程安全）：条数、字节数和各阶段耗时（毫秒）。
 */
public class Counter {

	private final long startTime = System.currentTimeMillis();

	private volatile int totalCount;
	private final AtomicInteger successCount = new AtomicInteger();
	private final AtomicInteger failedCount = new AtomicInteger();
	private final AtomicInteger ignoredCount = new AtomicInteger();

	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong loadBytes = new AtomicLong();

	private final AtomicLong prepareTime = new AtomicLong();
	private final AtomicLong readTime = new AtomicLong();
	private final AtomicLong convertTime = new AtomicLong();
	private final AtomicLong loadTime = new AtomicLong();

	private volatile int threadCount = 1;
	private volatile int batchSize;

	/** 开始计数的时间 */
	public long getStartTime() {
		return startTime;
	}

	/** 总条数 */
	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getSuccessCount() {
		return successCount.get();
	}

	public void incSuccessCount(int n) {
		successCount.addAndGet(n);
	}

	public int getFailedCount() {
		return failedCount.get();
	}

	public void incFailedCount(int n) {
		failedCount.addAndGet(n);
	}

	public int getIgnoredCount() {
		return ignoredCount.get();
	}

	public void incIgnoredCount(int n) {
		ignoredCount.addAndGet(n);
	}

	public long getReadBytes() {
		return readBytes.get();
	}

	public void incReadBytes(long n) {
		readBytes.addAndGet(n);
	}

	public long getLoadBytes() {
		return loadBytes.get();
	}

	public void incLoadBytes(long n) {
		loadBytes.addAndGet(n);
	}

	public long getPrepareTime() {
		return prepareTime.get();
	}

	public void incPrepareTime(long millis) {
		prepareTime.addAndGet(millis);
	}

	public long getReadTime() {
		return readTime.get();
	}

	public void incReadTime(long millis) {
		readTime.addAndGet(millis);
	}

	public long getConvertTime() {
		return convertTime.get();
	}

	public void incConvertTime(long millis) {
		convertTime.addAndGet(millis);
	}

	public long getLoadTime() {
		return loadTime.get();
	}

	public void incLoadTime(long millis) {
		loadTime.addAndGet(millis);
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
}
