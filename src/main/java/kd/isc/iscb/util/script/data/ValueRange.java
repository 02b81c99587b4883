/*
 * Immutable pair of bounds, both inclusive. Either bound may be null, and toString then prints
 * null in its place.
 */
package kd.isc.iscb.util.script.data;

/**
 * 值范围 [lBound, uBound]（含两端），作为过滤条件值时展开为 &gt;= 下界 AND &lt;= 上界。
 */
public class ValueRange<T> {
	private final T lBound;
	private final T uBound;

	public ValueRange(T lBound, T uBound) {
		this.lBound = lBound;
		this.uBound = uBound;
	}

	public T getLBound() {
		return lBound;
	}

	public T getUBound() {
		return uBound;
	}

	@Override
	public String toString() {
		return "[" + lBound + ", " + uBound + "]";
	}
}
