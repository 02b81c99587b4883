/*
 * Turns script text into a flat token list that always ends with one EOF token, moving a single
 * cursor left to right and keeping a line counter that each token records. Each pass skips blanks
 * and comments first, then chooses a scanner from the next character: a digit or dot-digit starts
 * a number, a quote starts a string, a name start starts a name, and anything else must match an
 * operator.
 */
package kd.isc.iscb.util.script.analyzer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

/**
 * 词法分析：数字、字符串（单/双引号）、名称（可含 $ # @ 及中文）、运算符，跳过 // 与 /* *&#47; 注释。
 */
public final class Lexer {
	/**
	 * Longer operators are listed before their prefixes because operator() takes the first match;
	 * if "=" came before "===", then "a === b" would split into shorter tokens.
	 */
	private static final String[] OPS = { "===", "!==", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=",
			"*=", "/=", "%=", "?.", "+", "-", "*", "/", "%", "<", ">", "=", "!", "?", ":", ".", ",", ";", "(", ")", "[",
			"]", "{", "}" };

	private final String s;
	private int i;
	private int line = 1;

	private Lexer(String s) {
		this.s = s;
	}

	public static List<Token> tokenize(String text) throws ScriptException {
		return new Lexer(text).run();
	}

	private List<Token> run() throws ScriptException {
		List<Token> list = new ArrayList<Token>();
		int n = s.length();
		while (true) {
			skipBlank();
			if (i >= n) {
				list.add(new Token(Token.Type.EOF, "", null, line));
				return list;
			}
			char c = s.charAt(i);
			// A dot counts as the start of a number only when a digit follows it, so ".5" is a
			// number while "a.b" stays a member access.
			if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				list.add(number());
			} else if (c == '"' || c == '\'') {
				list.add(string(c));
			} else if (isNameStart(c)) {
				int start = i++;
				// Name characters follow Java identifier rules; the explicit check for char 0
				// keeps NUL out, because isJavaIdentifierPart accepts it as an ignorable
				// character.
				while (i < n && Character.isJavaIdentifierPart(s.charAt(i)) && s.charAt(i) != 0) {
					i++;
				}
				String name = s.substring(start, i);
				list.add(new Token(Token.Type.NAME, name, name, line));
			} else {
				list.add(operator());
			}
		}
	}

	private static boolean isNameStart(char c) {
		return Character.isJavaIdentifierStart(c) || c == '#' || c == '@';
	}

	private void skipBlank() {
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c) || c == '\uFEFF') {
				i++;
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
				while (i < n && s.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				// An unclosed block comment runs to the end of the text; newlines inside a comment
				// are still counted so that later tokens keep correct line numbers.
				int end = s.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
				for (int k = i; k < end; k++) {
					if (s.charAt(k) == '\n') {
						line++;
					}
				}
				i = end;
			} else {
				return;
			}
		}
	}

	private Token number() {
		int start = i;
		int n = s.length();
		if (s.startsWith("0x", i) || s.startsWith("0X", i)) {
			i += 2;
			while (i < n && Character.digit(s.charAt(i), 16) >= 0) {
				i++;
			}
			String t = s.substring(start, i);
			// A hex literal becomes an Integer when it fits in 32 bits and a Long otherwise; for
			// example, 0xFF gives the Integer 255.
			return new Token(Token.Type.NUMBER, t, narrow(Long.parseLong(t.substring(2), 16)), line);
		}
		boolean decimal = false;
		while (i < n && Character.isDigit(s.charAt(i))) {
			i++;
		}
		// The dot is consumed only when a digit follows it, so in "1.x" the number ends at 1 and
		// "." is left for the operator scanner.
		if (i < n && s.charAt(i) == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
			decimal = true;
			i++;
			while (i < n && Character.isDigit(s.charAt(i))) {
				i++;
			}
		}
		if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			int k = i + 1;
			if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
				k++;
			}
			// An e that has no digits after it, even with a sign, is not an exponent; the number
			// ends before it, and the e then starts a name.
			if (k < n && Character.isDigit(s.charAt(k))) {
				decimal = true;
				i = k;
				while (i < n && Character.isDigit(s.charAt(i))) {
					i++;
				}
			}
		}
		String t = s.substring(start, i);
		Object v;
		if (decimal) {
			v = new BigDecimal(t);
		} else if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
			i++;
			v = new BigDecimal(t).longValueExact();
		} else {
			BigDecimal d = new BigDecimal(t);
			// Plain integers narrow to Integer or Long, but values that need 64 bits or more stay
			// BigDecimal: 9223372036854775808 has bitLength 64, so it is not narrowed.
			v = d.toBigInteger().bitLength() < 64 ? narrow(d.longValue()) : d;
		}
		return new Token(Token.Type.NUMBER, t, v, line);
	}

	private static Object narrow(long v) {
		return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
	}

	private Token string(char quote) throws ScriptException {
		int startLine = line;
		StringBuilder b = new StringBuilder();
		int n = s.length();
		i++;
		while (true) {
			if (i >= n) {
				throw new ScriptException("字符串没有结束引号。", null, startLine);
			}
			char c = s.charAt(i++);
			if (c == quote) {
				break;
			}
			if (c == '\n') {
				line++;
			}
			// A backslash that is the last character of the text is appended as is; otherwise the
			// next character selects an escape, and any unlisted one, such as a quote or a
			// backslash, appends that character itself.
			if (c != '\\' || i >= n) {
				b.append(c);
				continue;
			}
			char e = s.charAt(i++);
			switch (e) {
			case 'n':
				b.append('\n');
				break;
			case 't':
				b.append('\t');
				break;
			case 'r':
				b.append('\r');
				break;
			case 'b':
				b.append('\b');
				break;
			case 'f':
				b.append('\f');
				break;
			case '0':
				b.append('\0');
				break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
				break;
			// A backslash before a newline continues the string on the next line without adding
			// the newline, while the line count still advances.
			case '\n':
				line++;
				break;
			default:
				b.append(e);
			}
		}
		String v = b.toString();
		return new Token(Token.Type.STRING, v, v, startLine);
	}

	private Token operator() throws ScriptException {
		for (String op : OPS) {
			if (s.startsWith(op, i)) {
				i += op.length();
				return new Token(Token.Type.OP, op, op, line);
			}
		}
		throw new ScriptException("无法识别的字符“" + s.charAt(i) + "”。", null, line);
	}
}
