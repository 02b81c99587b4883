/*
 * Keeps the latest capacity items in an ArrayDeque, evicting from the head before appending at the
 * tail.
 */
package kd.isc.iscb.util.data;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * 定长缓冲：超出容量时丢弃最早加入的元素，按加入顺序（从旧到新）遍历。非线程安全，由调用方同步。
 */
public class Buffer<T> implements Iterable<T> {

	private final int capacity;
	private final ArrayDeque<T> items;

	public Buffer(int capacity) {
		this.capacity = capacity;
		this.items = new ArrayDeque<T>(capacity);
	}

	public void add(T item) {
		// Evicts before adding. For example, with capacity 3, adding a, b, c, d leaves b, c, d,
		// and last() returns d.
		if (items.size() >= capacity) {
			items.pollFirst();
		}
		items.addLast(item);
	}

	/** 最后加入的元素，为空时返回 null */
	public T last() {
		return items.peekLast();
	}

	public void clear() {
		items.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
