package kd.isc.iscb.util.io;

import java.util.Collection;
import java.util.Iterator;

/**
 * 把集合当作读取器逐个读出
 */
public class ListAsReader<T> implements ObjectReader<T> {

	private final Collection<T> list;
	private Iterator<T> iterator;

	public ListAsReader(Collection<T> list) {
		this.list = list;
		this.iterator = list == null ? null : list.iterator();
	}

	@Override
	public T read() {
		if (iterator == null) {
			return null;
		}
		while (iterator.hasNext()) {
			T value = iterator.next();
			if (value != null) {
				return value;
			}
		}
		iterator = null;
		return null;
	}

	@Override
	public int getTotalCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public void close() {
		iterator = null;
	}
}
