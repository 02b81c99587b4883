/*
 * An immutable token holding its kind, source text, converted value and line. is matches operator
 * or word text, and toString prints the text, or an end marker for EOF.
 */
package kd.isc.iscb.util.script.analyzer;

/**
 * 词法单元
 */
public final class Token {
	public enum Type {
		NUMBER, STRING, NAME, OP, EOF
	}

	public final Type type;
	public final String text;
	public final Object value;
	public final int line;

	Token(Type type, String text, Object value, int line) {
		this.type = type;
		this.text = text;
		this.value = value;
		this.line = line;
	}

	boolean is(String op) {
		return (type == Type.OP || type == Type.NAME) && text.equals(op);
	}

	@Override
	public String toString() {
		return type == Type.EOF ? "<结束>" : text;
	}
}
