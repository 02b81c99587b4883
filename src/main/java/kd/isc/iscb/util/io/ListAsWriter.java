package kd.isc.iscb.util.io;

import java.util.ArrayList;
import java.util.List;

/**
 * 把写出的对象收集到列表中
 */
public class ListAsWriter<T> implements ObjectWriter<T> {

	private final List<T> list = new ArrayList<T>();

	@Override
	public void write(T value) {
		list.add(value);
	}

	public List<T> getList() {
		return list;
	}

	public int size() {
		return list.size();
	}

	@Override
	public void commit() {
		// 列表即时可见，无需提交
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}

	@Override
	public void close() {
		// 无资源需要释放
	}
}
