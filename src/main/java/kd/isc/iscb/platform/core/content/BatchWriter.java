/*
 * Buffers items in a list and hands them to the subclass's flushBatch once batchSize items have
 * gathered; flush passes on whatever is buffered and skips the call when nothing is.
 */
package kd.isc.iscb.platform.core.content;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量写
 */
public abstract class BatchWriter<T> {

	private int batchSize;
	private List<T> list;

	public BatchWriter(int batchSize) {
		this.batchSize = batchSize;
		list = new ArrayList<T>(batchSize);
	}

	/**
	 * 保存数据
	 * @param item
	 */
	public void write(T item) {
		list.add(item);
		if (list.size() >= batchSize) {
			flush();
			// 新建list避免flushBatch方法操作list
			list = new ArrayList<T>(batchSize);
		}
	}

	/**
	 * 写出当前缓存的数据
	 */
	public void flush() {
		if (!list.isEmpty()) {
			flushBatch(list);
		}
	}
	

	/**
	 * 写出一批数据
	 */
	protected abstract void flushBatch(List<T> dataList);
}
