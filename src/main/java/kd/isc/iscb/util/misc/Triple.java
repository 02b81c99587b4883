/*
 * An immutable tuple of three values, with component-wise equality where a null matches a null,
 * Objects.hash hashing and a "(a, b, c)" text form.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * 三元组
 */
public class Triple<A, B, C> {

	private final A a;
	private final B b;
	private final C c;

	public Triple(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public C getC() {
		return c;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Triple, including a subclass, can be equal; no other type can.
		if (!(obj instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> o = (Triple<?, ?, ?>) obj;
		return Objects.equals(a, o.a) && Objects.equals(b, o.b) && Objects.equals(c, o.c);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b, c);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ", " + c + ")";
	}
}
