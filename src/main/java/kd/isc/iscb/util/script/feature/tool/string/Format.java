/*
 * Expands #{...} placeholders by parsing each expression with Parser, caching the parse tree under
 * its text, and evaluating it in the caller's ScriptContext.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.Node;
import kd.isc.iscb.util.script.analyzer.Parser;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 文本模板函数 $$(text)：把 text 中的 #{表达式} 替换为表达式在当前上下文中的值（null 替换为空串）。
 * 例：$$("#{name}：#{number}") 、 $${msg_title}
 */
public class Format implements NativeFunction {
	/**
	 * The cache is shared across threads and keyed by the trimmed expression text.
	 */
	private static final Map<String, Node> CACHE = new ConcurrentHashMap<String, Node>();

	@Override
	public String name() {
		return "$$";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// A missing or null argument gives null rather than an empty string.
		if (args.length == 0 || args[0] == null) {
			return null;
		}
		return format(ctx, Util.toString(args[0]));
	}

	public static String format(ScriptContext ctx, String text) {
		StringBuilder b = new StringBuilder(text.length() + 16);
		int i = 0;
		while (true) {
			int start = text.indexOf("#{", i);
			// The expression ends at the first '}' after '#{', so it cannot itself contain '}'. If
			// there is no closing brace or no further '#{', the rest is copied literally and the
			// loop ends.
			int end = start < 0 ? -1 : text.indexOf('}', start + 2);
			if (end < 0) {
				b.append(text, i, text.length());
				return b.toString();
			}
			b.append(text, i, start);
			String expr = text.substring(start + 2, end).trim();
			// Trace with a = 1 and b null: "#{a}-#{b}" appends "1", then "-", then nothing for b,
			// and returns "1-". A blank "#{ }" also adds nothing.
			Object v = expr.isEmpty() ? null : compile(expr).eval(ctx);
			if (v != null) {
				b.append(Util.toString(v));
			}
			i = end + 1;
		}
	}

	private static Node compile(String expr) {
		Node n = CACHE.get(expr);
		if (n == null) {
			try {
				n = Parser.parse(expr, null);
			} catch (ScriptException e) {
				// Parse errors surface as IllegalArgumentException carrying the expression text.
				throw new IllegalArgumentException("文本模板中的表达式“" + expr + "”不合法：" + e.getMessage(), e);
			}
			// Once 10000 entries exist, new expressions are parsed on every use and not stored.
			if (CACHE.size() < 10000) {
				CACHE.put(expr, n);
			}
		}
		return n;
	}
}
