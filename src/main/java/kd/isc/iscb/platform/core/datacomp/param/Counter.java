/*
 * Holds thread-safe counts for one data comparison and its repair step, each in its own
 * AtomicInteger so that several threads can update them without locking. The source total and the
 * repair total are set outright, and every other count grows by the amount passed to its inc
 * method. The counts are independent: no method keeps one in step with another.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据对比及补偿的计数器
 */
public class Counter {

	/** 源单行数 */
	private final AtomicInteger total_count = new AtomicInteger();
	/** 已对比（查到目标单）的行数 */
	private final AtomicInteger success_count = new AtomicInteger();
	/** 对比失败的行数 */
	private final AtomicInteger failed_count = new AtomicInteger();
	/** 目标单缺失的行数 */
	private final AtomicInteger not_exist_count = new AtomicInteger();
	/** 目标单未更新的行数 */
	private final AtomicInteger not_update_count = new AtomicInteger();
	/** 目标单与源单不一致的行数 */
	private final AtomicInteger not_same_count = new AtomicInteger();
	/** 源单候选键重复的行数 */
	private final AtomicInteger src_duplicate_count = new AtomicInteger();
	/** 需补偿的行数 */
	private final AtomicInteger syn_total_count = new AtomicInteger();
	/** 补偿成功的行数 */
	private final AtomicInteger syn_suc_count = new AtomicInteger();
	/** 补偿失败的行数 */
	private final AtomicInteger syn_err_count = new AtomicInteger();

	/**
	 * DataCompTaskState reads this together with the not-exist, not-update and not-same counts for
	 * its periodic refresh of the execution record.
	 */
	public int getTotal_count() {
		return total_count.get();
	}

	public void setTotal_count(int count) {
		// Replaces the total and discards any earlier value.
		total_count.set(count);
	}

	public int getSuccess_count() {
		return success_count.get();
	}

	public void incSuccessCount(int count) {
		// addAndGet adds the given amount atomically, so a whole batch can be counted in one call;
		// a negative amount lowers the count.
		success_count.addAndGet(count);
	}

	public int getFailed_count() {
		return failed_count.get();
	}

	public void incFailedCount(int count) {
		// Like the other inc methods, this adds without checking range, so a sum past
		// Integer.MAX_VALUE wraps to a negative number.
		failed_count.addAndGet(count);
	}

	public int getNot_exist_count() {
		return not_exist_count.get();
	}

	public void incNotExistCount(int count) {
		not_exist_count.addAndGet(count);
	}

	public int getNot_update_count() {
		return not_update_count.get();
	}

	public void incNotUpdateCount(int count) {
		not_update_count.addAndGet(count);
	}

	public int getNot_same_count() {
		return not_same_count.get();
	}

	public void incNotSameCount(int count) {
		not_same_count.addAndGet(count);
	}

	public int getSrc_Duplicate_Count() {
		return src_duplicate_count.get();
	}

	/**
	 * Adds to src_duplicate_count, which getSrc_Duplicate_Count reads.
	 */
	public void incDuplicateCount(int count) {
		src_duplicate_count.addAndGet(count);
	}

	public int getSyn_total_count() {
		return syn_total_count.get();
	}

	public void setSyn_total_count(int count) {
		// Set rather than added, in the same way as total_count.
		syn_total_count.set(count);
	}

	public int getSyn_suc_count() {
		return syn_suc_count.get();
	}

	/**
	 * Adds the successes of one repair batch; with syn_err_count it can be compared against
	 * syn_total_count, but nothing here checks that they sum up.
	 */
	public void incSyn_suc_count(int count) {
		syn_suc_count.addAndGet(count);
	}

	public int getSyn_err_count() {
		return syn_err_count.get();
	}

	public void incSyn_err_count(int count) {
		syn_err_count.addAndGet(count);
	}
}
