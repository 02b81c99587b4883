/*
 * Holds two values and doubles as a Map.Entry, so it can be passed wherever an entry is expected.
 * The first value is fixed at construction, and only the second can change, through setValue.
 * Equality and hashing follow the Map.Entry rules, so a Pair and any other entry with equal
 * contents match.
 */
package kd.isc.iscb.util.misc;

import java.util.Map;
import java.util.Objects;

/**
 * 二元组，也可当作键值对（getKey 即 getA，getValue 即 getB）使用。
 */
public class Pair<A, B> implements Map.Entry<A, B> {

	private final A a;
	/**
	 * Not final because setValue replaces it. getB and getValue both read this field.
	 */
	private B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	@Override
	public A getKey() {
		return a;
	}

	@Override
	public B getValue() {
		return b;
	}

	@Override
	public B setValue(B value) {
		B old = b;
		b = value;
		return old;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Map.Entry can be equal, not only a Pair, so comparisons with entries from a map work
		// both ways.
		if (!(obj instanceof Map.Entry)) {
			return false;
		}
		Map.Entry<?, ?> o = (Map.Entry<?, ?>) obj;
		return Objects.equals(a, o.getKey()) && Objects.equals(b, o.getValue());
	}

	@Override
	public int hashCode() {
		// The XOR of the key and value hashes gives a Pair the same hash as any other entry with
		// equal contents.
		return Objects.hashCode(a) ^ Objects.hashCode(b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
