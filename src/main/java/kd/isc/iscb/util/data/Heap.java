/*
 * Wraps PriorityQueue with the elements' natural ordering; ties come out in no defined order.
 */
package kd.isc.iscb.util.data;

import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * 小顶堆：top/pop 取最小的元素。遍历顺序不保证有序。非线程安全。
 */
public class Heap<T extends Comparable<? super T>> implements Iterable<T> {

	private final PriorityQueue<T> queue = new PriorityQueue<T>();

	public void push(T item) {
		// PriorityQueue rejects null elements with NullPointerException.
		queue.add(item);
	}

	/** 最小的元素，堆为空时返回 null */
	public T top() {
		return queue.peek();
	}

	/** 取出最小的元素，堆为空时返回 null */
	public T pop() {
		return queue.poll();
	}

	public int size() {
		return queue.size();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		// The iterator walks the queue's internal array order, not sorted order.
		return queue.iterator();
	}
}
