package kd.isc.iscb.util.script.context;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.SimpleBindings;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * 一次脚本执行的运行上下文（javax.script.ScriptContext 实现）。
 * 名称查找顺序：脚本局部变量 → 调用方提供的环境（Context、Map、ScriptContext 或普通对象） → 编译上下文 → 全局注册的函数/工具包。
 */
public class RuntimeContext implements ScriptContext {
	private final Object env;
	private final Map<String, Object> constants;
	/**
	 * The root Scope is a function scope, so function-scoped declarations outside any function,
	 * and names assign cannot place elsewhere, end up here.
	 */
	private final Scope root = new Scope(null, true);
	private Scope scope = root;
	private Writer writer;
	private Writer errorWriter;
	private Reader reader;
	private int timeout;
	/**
	 * Absolute time in milliseconds; 0 means no limit.
	 */
	private long deadline;

	public RuntimeContext(Object env, Map<String, Object> constants) {
		this.env = env;
		this.constants = constants == null ? Collections.<String, Object>emptyMap() : constants;
	}

	public Object getEnvironment() {
		return env;
	}

	public Map<String, Object> getConstants() {
		return constants;
	}

	/**
	 * 设置执行时限（毫秒，从现在起算），0 表示不限
	 */
	public void setTimeout(int millis) {
		this.timeout = millis;
		// setTimeout(500) at time T gives a deadline of T + 500; 0 or a negative value disables
		// the check.
		this.deadline = millis > 0 ? System.currentTimeMillis() + millis : 0;
	}

	/**
	 * 超过执行时限时抛出异常（在循环和函数调用处检查）
	 */
	public void checkTimeout() {
		if (deadline > 0 && System.currentTimeMillis() > deadline) {
			throw new IllegalStateException("脚本执行超时（" + timeout + "毫秒）。");
		}
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public Scope enter(boolean function) {
		Scope prior = scope;
		scope = new Scope(prior, function);
		return prior;
	}

	/**
	 * 在当前块（functionScope 为 true 时为所在函数）中声明变量
	 */
	public void declare(String name, Object value, boolean functionScope) {
		Scope s = scope;
		// Walks up to the nearest function scope, which at the latest is root; block-scoped
		// declarations go in the current scope. Redeclaring a name overwrites it.
		while (functionScope && !s.function) {
			s = s.parent;
		}
		s.vars.put(name, value);
	}

	/**
	 * 读取名称，未定义时抛出异常
	 */
	public Object lookup(String name) {
		// The one-element array acts as an out-parameter, so a name defined as null can be told
		// apart from an undefined one.
		Object[] holder = new Object[1];
		if (find(name, holder)) {
			return holder[0];
		}
		throw new IllegalArgumentException("变量（" + name + "）未定义。");
	}

	public boolean isDefined(String name) {
		return find(name, new Object[1]);
	}

	private boolean find(String name, Object[] holder) {
		for (Scope s = scope; s != null; s = s.parent) {
			if (s.vars.containsKey(name)) {
				holder[0] = s.vars.get(name);
				return true;
			}
		}
		if (findInEnv(name, holder)) {
			return true;
		}
		// For constants, a Reference reads the named entry from the environment, and null if it is
		// absent there. Evaluators other than NativeFunction are evaluated against this context on
		// every read, and other values are returned as they are.
		if (constants.containsKey(name)) {
			Object v = constants.get(name);
			if (v instanceof Reference) {
				String ref = ((Reference) v).name();
				holder[0] = findInEnv(ref, holder) ? holder[0] : null;
			} else if (v instanceof Evaluator && !(v instanceof NativeFunction)) {
				holder[0] = ((Evaluator) v).eval(this);
			} else {
				holder[0] = v;
			}
			return true;
		}
		Object g = Script.getGlobal(name);
		// A null global is treated as absent; a SysVariable is evaluated on every read.
		if (g != null) {
			holder[0] = g instanceof SysVariable ? ((SysVariable) g).eval(this) : g;
			return true;
		}
		// "@x" falls back to x when nothing matched "@x"; the length check keeps a lone "@"
		// undefined.
		if (name.length() > 1 && name.charAt(0) == '@') {
			return find(name.substring(1), holder);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean findInEnv(String name, Object[] holder) {
		if (env == null) {
			return false;
		}
		// Environment kinds are tried in order: Context, Map, ScriptContext, then object
		// properties through Util.
		if (env instanceof Context) {
			Context c = (Context) env;
			if (c.contains(name)) {
				holder[0] = c.get(name);
				return true;
			}
			return false;
		}
		if (env instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) env;
			if (m.containsKey(name)) {
				holder[0] = m.get(name);
				return true;
			}
			return false;
		}
		if (env instanceof ScriptContext) {
			ScriptContext c = (ScriptContext) env;
			// -1 means the attribute is in none of the ScriptContext's scopes.
			if (c.getAttributesScope(name) != -1) {
				holder[0] = c.getAttribute(name);
				return true;
			}
			return false;
		}
		if (Util.hasProperty(env, name)) {
			holder[0] = Util.getProperty(env, name);
			return true;
		}
		return false;
	}

	/**
	 * 给名称赋值：已声明的局部变量优先，其次写入环境，环境不接受时保存为脚本的顶层变量
	 */
	@SuppressWarnings("unchecked")
	public void assign(String name, Object value) {
		for (Scope s = scope; s != null; s = s.parent) {
			if (s.vars.containsKey(name)) {
				s.vars.put(name, value);
				return;
			}
		}
		// A Reference constant redirects the write to another environment name, but the root
		// fallback below still uses the original name.
		String target = name;
		Object c = constants.get(name);
		if (c instanceof Reference) {
			target = ((Reference) c).name();
		}
		if (env instanceof Context) {
			// If the Context refuses, control falls through to the root scope.
			if (((Context) env).set(target, value)) {
				return;
			}
		} else if (env instanceof Map) {
			((Map<String, Object>) env).put(target, value);
			return;
		} else if (env instanceof ScriptContext) {
			ScriptContext sc = (ScriptContext) env;
			int sp = sc.getAttributesScope(target);
			// New attributes go to ENGINE_SCOPE; existing ones keep their scope.
			sc.setAttribute(target, value, sp == -1 ? ENGINE_SCOPE : sp);
			return;
		} else if (env != null && Util.hasProperty(env, target)) {
			Util.setProperty(env, target, value);
			return;
		}
		// Reached when env is null, a Context refuses, or an object lacks the property.
		root.vars.put(name, value);
	}

	@Override
	public void setBindings(Bindings bindings, int scope) {
		// Each entry goes through assign, so the scope argument has no effect.
		if (bindings != null) {
			for (Map.Entry<String, Object> e : bindings.entrySet()) {
				setAttribute(e.getKey(), e.getValue(), scope);
			}
		}
	}

	@Override
	public Bindings getBindings(int scope) {
		// Builds a fresh snapshot, so changes to it do not reach this context. GLOBAL_SCOPE
		// returns the constants; any other value returns locals, with inner scopes shadowing outer
		// ones.
		Bindings b = new SimpleBindings(new HashMap<String, Object>());
		if (scope == GLOBAL_SCOPE) {
			b.putAll(constants);
		} else {
			for (Scope s = this.scope; s != null; s = s.parent) {
				for (Map.Entry<String, Object> e : s.vars.entrySet()) {
					if (!b.containsKey(e.getKey())) {
						b.put(e.getKey(), e.getValue());
					}
				}
			}
		}
		return b;
	}

	@Override
	public void setAttribute(String name, Object value, int scope) {
		assign(name, value);
	}

	@Override
	public Object getAttribute(String name, int scope) {
		return getAttribute(name);
	}

	@Override
	public Object removeAttribute(String name, int scope) {
		// Only local variables can be removed; the environment, constants and globals are
		// untouched.
		for (Scope s = this.scope; s != null; s = s.parent) {
			if (s.vars.containsKey(name)) {
				return s.vars.remove(name);
			}
		}
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		Object[] holder = new Object[1];
		return find(name, holder) ? holder[0] : null;
	}

	@Override
	public int getAttributesScope(String name) {
		// Reports ENGINE_SCOPE for any name find resolves, including names from the environment,
		// constants and globals.
		return isDefined(name) ? ENGINE_SCOPE : -1;
	}

	@Override
	public Writer getWriter() {
		if (writer == null) {
			// Created on first use as an auto-flushing PrintWriter over System.out.
			writer = new PrintWriter(System.out, true);
		}
		return writer;
	}

	@Override
	public Writer getErrorWriter() {
		if (errorWriter == null) {
			errorWriter = new PrintWriter(System.err, true);
		}
		return errorWriter;
	}

	@Override
	public void setWriter(Writer writer) {
		this.writer = writer;
	}

	@Override
	public void setErrorWriter(Writer writer) {
		this.errorWriter = writer;
	}

	@Override
	public Reader getReader() {
		if (reader == null) {
			reader = new InputStreamReader(System.in);
		}
		return reader;
	}

	@Override
	public void setReader(Reader reader) {
		this.reader = reader;
	}

	@Override
	public List<Integer> getScopes() {
		return Arrays.asList(ENGINE_SCOPE, GLOBAL_SCOPE);
	}

	/**
	 * 变量作用域：块或函数
	 */
	public static final class Scope {
		/**
		 * Names declared in this scope; function marks the scopes that function-scoped
		 * declarations target.
		 */
		private final Map<String, Object> vars = new HashMap<String, Object>();
		private final Scope parent;
		private final boolean function;

		public Scope(Scope parent, boolean function) {
			this.parent = parent;
			this.function = function;
		}
	}
}
