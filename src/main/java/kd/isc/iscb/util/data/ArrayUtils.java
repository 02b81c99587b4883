/*
 * Splits an array into consecutive batches of at most size elements, each copied into its own
 * list.
 */
package kd.isc.iscb.util.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 数组工具
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/** 把数组按每批 size 个拆分为多批 */
	public static <T> List<List<T>> split(T[] array, int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("size must be positive: " + size);
		}
		// The capacity is the ceiling of length divided by size. For example, 7 elements with size
		// 3 give 3 batches holding 3, 3 and 1 elements.
		List<List<T>> result = new ArrayList<List<T>>((array.length + size - 1) / size);
		for (int i = 0; i < array.length; i += size) {
			// subList is copied into a new ArrayList, so a batch does not stay tied to the array
			// view.
			result.add(new ArrayList<T>(Arrays.asList(array).subList(i, Math.min(i + size, array.length))));
		}
		return result;
	}
}
