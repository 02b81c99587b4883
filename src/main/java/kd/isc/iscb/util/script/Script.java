/*
 * Compiles script text into a Program and evaluates it against a new RuntimeContext on each call,
 * passing the Script's timeout into each run. A static registry of global identifiers and toolkits
 * is shared by every script in the JVM. The class initializer fills it with the built-in functions
 * the first time Script is used. A compiled Script can also serve as an assignment target through
 * asSetter, which re-parses its text as an assignable expression.
 */
package kd.isc.iscb.util.script;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.isc.iscb.util.script.analyzer.Node;
import kd.isc.iscb.util.script.analyzer.Parser;
import kd.isc.iscb.util.script.context.RuntimeContext;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Program;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.feature.tool.BuiltinFunctions;

/**
 * 集成脚本：编译脚本文本（可带编译上下文：资源、函数、引用等），在运行上下文中执行。
 * <pre>
 * Script s = Script.compile("var x = a + 1; return x * 2;");
 * s.eval(map);          // map 提供 a，脚本对未声明变量的赋值写回 map
 * </pre>
 * 运行上下文可以是 Map、Context、javax.script.ScriptContext 或带 getter 的对象；全局函数与工具包用 register 注册。
 */
public final class Script {
	/**
	 * Keyed by Identifier.name(); a later registration with the same name replaces the earlier
	 * one.
	 */
	private static final Map<String, Identifier> GLOBALS = new ConcurrentHashMap<String, Identifier>();
	/**
	 * Copy-on-write, so method lookup can iterate while register runs on another thread. The list
	 * order is the order in which toolkits are tried.
	 */
	private static final List<AbstractToolKit> TOOLKITS = new CopyOnWriteArrayList<AbstractToolKit>();

	static {
		// Runs once, when Script is first used, so the built-ins exist before any compile or eval.
		BuiltinFunctions.registerAll();
	}

	private final Program program;
	/**
	 * Volatile so that a timeout set on one thread is seen by eval on another. It is read once per
	 * eval.
	 */
	private volatile int timeout;

	private Script(Program program) {
		this.program = program;
	}

	public static Script compile(String text) {
		return compile(text, null);
	}

	public static Script compile(String text, Map<String, Object> ctx) {
		try {
			// The same compile context goes to the parser and into the Program, so eval and
			// asSetter see what the parse saw.
			Node root = Parser.parse(text, ctx);
			return new Script(new Program(text, ctx, root));
		} catch (ScriptException e) {
			// Syntax errors surface as IllegalArgumentException, carrying the parser message and
			// at most 500 characters of the text.
			throw new IllegalArgumentException("脚本语法错误：" + e.getMessage() + "\n" + abbreviate(text), e);
		}
	}

	/**
	 * 编译简单脚本（一般是单个表达式，如 $var、a.b + 1），语法与 compile 相同
	 */
	public static Script compileSimpleScript(String text) {
		return compile(text, null);
	}

	public static Script compileSimpleScript(String text, Map<String, Object> ctx) {
		return compile(text, ctx);
	}

	/**
	 * 解析 JSON 文本为 Map/List（保持键顺序）
	 */
	public static Object parseJson(String json) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		// OrderedField keeps object keys in document order.
		return JSON.parse(json, Feature.OrderedField);
	}

	/**
	 * 注册全局函数、工具包、系统变量或语法构造器（按 name()）
	 */
	public static void register(Identifier item) {
		GLOBALS.put(item.name(), item);
		if (item instanceof AbstractToolKit) {
			AbstractToolKit tk = (AbstractToolKit) item;
			// At most one toolkit per concrete class is kept. An older instance of the same class
			// is removed, and the new one is appended at the end of the lookup order.
			for (AbstractToolKit e : TOOLKITS) {
				if (e.getClass() == tk.getClass()) {
					TOOLKITS.remove(e);
				}
			}
			TOOLKITS.add(tk);
		}
	}

	public static Identifier getGlobal(String name) {
		return GLOBALS.get(name);
	}

	public static List<AbstractToolKit> getToolKits() {
		// Returns the shared list itself, so any change made through it affects method lookup for
		// every script.
		return TOOLKITS;
	}

	/**
	 * 设置执行时限（毫秒），0 表示不限；超时后在循环或函数调用处中止执行
	 */
	public void setTimeout(int millis) {
		this.timeout = millis;
	}

	public int getTimeout() {
		return timeout;
	}

	public Program getProgram() {
		return program;
	}

	public Object eval() {
		return eval(null);
	}

	/**
	 * 执行脚本：ctx 为 Map、Context、ScriptContext、带属性的对象或 null；返回 return 的值或最后一个表达式的值
	 */
	public Object eval(Object ctx) {
		// Each call builds its own RuntimeContext from ctx and the compile context.
		RuntimeContext rc = new RuntimeContext(ctx, program.getContext());
		rc.setTimeout(timeout);
		return program.eval(rc);
	}

	/**
	 * 把脚本当作赋值目标（变量、a.b、a[i]）使用
	 */
	public Storer asSetter() {
		// Parsed once, when asSetter is called, so text that cannot be assigned fails here rather
		// than on each store.
		final Node target = getAssignable();
		return new Storer() {
			@Override
			public void store(Object ctx, Object value) {
				// No timeout is set on the context used for a store.
				RuntimeContext rc = new RuntimeContext(ctx, program.getContext());
				assign(target, rc, value);
			}

			@Override
			public String toString() {
				return program.getText();
			}
		};
	}

	private Node getAssignable() {
		try {
			Node n = Parser.parseAssignable(program.getText(), program.getContext());
			if (n == null) {
				throw new IllegalArgumentException("表达式“" + program.getText() + "”不能被赋值。");
			}
			return n;
		} catch (ScriptException e) {
			throw new IllegalArgumentException("脚本语法错误：" + e.getMessage(), e);
		}
	}

	private static void assign(Node target, ScriptContext ctx, Object value) {
		Parser.assign(target, ctx, value);
	}

	private static String abbreviate(String text) {
		if (text == null) {
			return "";
		}
		// Error text is capped at 500 characters plus "...".
		return text.length() > 500 ? text.substring(0, 500) + "..." : text;
	}

	@Override
	public String toString() {
		return program.getText();
	}
}
