/*
 * An immutable tuple of four values, with component-wise equality, Objects.hash hashing and a "(a,
 * b, c, d)" text form.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * 四元组
 */
public class Quad<A, B, C, D> {

	private final A a;
	private final B b;
	private final C c;
	private final D d;

	public Quad(A a, B b, C c, D d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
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

	public D getD() {
		return d;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only a Quad or one of its subclasses can be equal. Each component is then compared with
		// Objects.equals, so a null matches a null.
		if (!(obj instanceof Quad)) {
			return false;
		}
		Quad<?, ?, ?, ?> o = (Quad<?, ?, ?, ?>) obj;
		return Objects.equals(a, o.a) && Objects.equals(b, o.b) && Objects.equals(c, o.c) && Objects.equals(d, o.d);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b, c, d);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ", " + c + ", " + d + ")";
	}
}
