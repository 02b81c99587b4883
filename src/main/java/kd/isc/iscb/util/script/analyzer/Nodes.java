/*
 * Tree-walking interpreter: each nested node class evaluates itself against a ScriptContext, which
 * rc turns into a RuntimeContext that holds the scope chain, variable lookup and timeout check
 * shared by all nodes. Expressions hand coercion, operators and member access to Util. Statements
 * that open a scope save the current one and restore it in finally. break, continue and return
 * travel as stackless Signal exceptions that loops, functions and Root catch, while a script throw
 * goes through Throw. The sequence helpers join elements produced by syntax constructors into one
 * node.
 */
package kd.isc.iscb.util.script.analyzer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.context.RuntimeContext;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.control.loop.Throw;

/**
 * 语法树节点的实现：表达式与语句。
 */
public final class Nodes {
	private Nodes() {
	}

	/**
	 * Each call with a plain ScriptContext builds a new RuntimeContext wrapper, which is why
	 * evaluation methods call rc once and pass the result down to their children.
	 */
	static RuntimeContext rc(ScriptContext ctx) {
		return ctx instanceof RuntimeContext ? (RuntimeContext) ctx : new RuntimeContext(ctx, null);
	}

	/** 控制流信号（break、continue、return），不记录堆栈 */
	static class Signal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Object value;

		Signal(Object value) {
			// With suppression and stack trace disabled, these signals stay cheap to throw on
			// every loop jump or return.
			super(null, null, false, false);
			this.value = value;
		}
	}

	static final class BreakSignal extends Signal {
		private static final long serialVersionUID = 1L;

		BreakSignal() {
			super(null);
		}
	}

	static final class ContinueSignal extends Signal {
		private static final long serialVersionUID = 1L;

		ContinueSignal() {
			super(null);
		}
	}

	static final class ReturnSignal extends Signal {
		private static final long serialVersionUID = 1L;

		ReturnSignal(Object value) {
			super(value);
		}
	}

	/** 可赋值的节点 */
	interface Assignable {
		/**
		 * Name, Member and Index implement this; Assign and Update cast their target to it, so a
		 * target of any other node type fails with ClassCastException.
		 */
		void assign(ScriptContext ctx, Object value);
	}

	// ---------------------------------------------------------------- 表达式

	static final class Literal extends Node {
		final Object value;

		Literal(Object value, int line) {
			super(line);
			this.value = value;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			return value;
		}

		@Override
		public String toString() {
			return value instanceof String ? '"' + (String) value + '"' : String.valueOf(value);
		}
	}

	static final class Name extends Node implements Assignable {
		final String name;

		Name(String name, int line) {
			super(line);
			this.name = name;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			return rc(ctx).lookup(name);
		}

		@Override
		public void assign(ScriptContext ctx, Object value) {
			rc(ctx).assign(name, value);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	static final class ArrayLiteral extends Node {
		final List<Node> items;

		ArrayLiteral(List<Node> items, int line) {
			super(line);
			this.items = items;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// Items are evaluated left to right into a new mutable ArrayList, so each evaluation
			// yields a separate list.
			List<Object> list = new ArrayList<Object>(items.size());
			for (Node n : items) {
				list.add(n.eval(ctx));
			}
			return list;
		}

		@Override
		public String toString() {
			return items.toString();
		}
	}

	static final class Member extends Node implements Assignable {
		final Node target;
		final String name;
		/**
		 * True for the ?. form.
		 */
		final boolean optional;

		Member(Node target, String name, boolean optional, int line) {
			super(line);
			this.target = target;
			this.name = name;
			this.optional = optional;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			Object obj = target.eval(ctx);
			// With ?. a null target yields null and stops there; a plain dot passes the null on to
			// Util.getMember.
			if (obj == null && optional) {
				return null;
			}
			return Util.getMember(rc(ctx), obj, name);
		}

		@Override
		public void assign(ScriptContext ctx, Object value) {
			// Assignment ignores optional: a null target always fails, even through ?., and the
			// message carries the line number and the target text.
			Object obj = target.eval(ctx);
			if (obj == null) {
				throw new NullPointerException("第" + line + "行：不能给 null 的属性（" + name + "）赋值：" + target + "为 null。");
			}
			Util.setMember(rc(ctx), obj, name, value);
		}

		@Override
		public String toString() {
			return target + "." + name;
		}
	}

	static final class Index extends Node implements Assignable {
		final Node target;
		final Node index;

		Index(Node target, Node index, int line) {
			super(line);
			this.target = target;
			this.index = index;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// The target is evaluated before the index, which matters when either one has side
			// effects.
			return Util.getIndexed(target.eval(ctx), index.eval(ctx));
		}

		@Override
		public void assign(ScriptContext ctx, Object value) {
			Object obj = target.eval(ctx);
			if (obj == null) {
				throw new NullPointerException("第" + line + "行：不能给 null 的元素赋值：" + target + "为 null。");
			}
			Util.setIndexed(obj, index.eval(ctx), value);
		}

		@Override
		public String toString() {
			return target + "[" + index + "]";
		}
	}

	static final class Call extends Node {
		final Node callee;
		final List<Node> args;

		Call(Node callee, List<Node> args, int line) {
			super(line);
			this.callee = callee;
			this.args = args;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			RuntimeContext rc = rc(ctx);
			// A member callee is not read as a property: its target is evaluated once, the
			// arguments after it, and Util.invokeMethod dispatches on the object by the member
			// name.
			if (callee instanceof Member) {
				Member m = (Member) callee;
				Object obj = m.target.eval(rc);
				if (obj == null && m.optional) {
					return null;
				}
				return Util.invokeMethod(rc, obj, m.name, evalArgs(rc));
			}
			Object fn = callee.eval(rc);
			// Any other callee must evaluate to a NativeFunction, and script closures qualify as
			// ScriptFunction; anything else, including null, raises an error that names the
			// callee.
			if (fn instanceof NativeFunction) {
				return ((NativeFunction) fn).call(rc, evalArgs(rc));
			}
			throw new IllegalArgumentException("第" + line + "行：" + callee + "（" + fn + "）不是函数。");
		}

		private Object[] evalArgs(ScriptContext ctx) {
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = args.get(i).eval(ctx);
			}
			return values;
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder().append(callee).append('(');
			for (int i = 0; i < args.size(); i++) {
				s.append(i == 0 ? "" : ", ").append(args.get(i));
			}
			return s.append(')').toString();
		}
	}

	static final class Unary extends Node {
		final String op;
		final Node operand;

		Unary(String op, Node operand, int line) {
			super(line);
			this.op = op;
			this.operand = operand;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			Object v = operand.eval(ctx);
			// Only ! and - have their own cases; any other operator, such as unary +, falls
			// through to numeric conversion.
			if ("!".equals(op)) {
				return !Util.isTrue(v);
			}
			if ("-".equals(op)) {
				return Util.negate(v);
			}
			return Util.toNumber(v);
		}

		@Override
		public String toString() {
			return op + operand;
		}
	}

	static final class Binary extends Node {
		final String op;
		final Node left;
		final Node right;

		Binary(String op, Node left, Node right, int line) {
			super(line);
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// && and || evaluate the right side only when it is needed and return one of the
			// operand values itself rather than a Boolean; all other operators evaluate left and
			// then right, and pass the operator text to Util.operate.
			if ("&&".equals(op)) {
				Object l = left.eval(ctx);
				return Util.isTrue(l) ? right.eval(ctx) : l;
			}
			if ("||".equals(op)) {
				Object l = left.eval(ctx);
				return Util.isTrue(l) ? l : right.eval(ctx);
			}
			return Util.operate(op, left.eval(ctx), right.eval(ctx));
		}

		@Override
		public String toString() {
			return "(" + left + " " + op + " " + right + ")";
		}
	}

	static final class Conditional extends Node {
		final Node test;
		final Node yes;
		final Node no;

		Conditional(Node test, Node yes, Node no, int line) {
			super(line);
			this.test = test;
			this.yes = yes;
			this.no = no;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			return Util.isTrue(test.eval(ctx)) ? yes.eval(ctx) : no.eval(ctx);
		}
	}

	static final class Assign extends Node {
		final String op;
		final Node target;
		final Node value;

		Assign(String op, Node target, Node value, int line) {
			super(line);
			this.op = op;
			this.target = target;
			this.value = value;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// The right-hand side is evaluated first; for a compound form the target is then read
			// and combined using the operator's first character, so x += 2 with x = 3 assigns the
			// result of Util.operate("+", 3, 2).
			Object v = value.eval(ctx);
			if (!"=".equals(op)) {
				v = Util.operate(op.substring(0, 1), target.eval(ctx), v);
			}
			((Assignable) target).assign(ctx, v);
			return v;
		}

		@Override
		public String toString() {
			return target + " " + op + " " + value;
		}
	}

	static final class Update extends Node {
		final boolean increment;
		final boolean prefix;
		final Node target;

		Update(boolean increment, boolean prefix, Node target, int line) {
			super(line);
			this.increment = increment;
			this.prefix = prefix;
			this.target = target;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// The old value is converted to a number first; ++x returns the new value, while x++
			// returns that converted old value.
			Object old = Util.toNumber(target.eval(ctx));
			Object v = Util.operate(increment ? "+" : "-", old, 1);
			((Assignable) target).assign(ctx, v);
			return prefix ? v : old;
		}
	}

	/** 脚本中定义的函数，作为值时是一个闭包 */
	static final class FunctionNode extends Node {
		final String name;
		final List<String> params;
		final Node body;

		FunctionNode(String name, List<String> params, Node body, int line) {
			super(line);
			this.name = name;
			this.params = params;
			this.body = body;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// Evaluating the definition captures the current scope as the closure; a named
			// function is also declared under its name, using the same flag VarDecl uses for
			// function scope, while an anonymous one is only returned as a value.
			RuntimeContext rc = rc(ctx);
			ScriptFunction fn = new ScriptFunction(this, rc, rc.getScope());
			if (name != null) {
				rc.declare(name, fn, true);
			}
			return fn;
		}
	}

	static final class ScriptFunction implements NativeFunction {
		private final FunctionNode def;
		private final RuntimeContext owner;
		private final RuntimeContext.Scope closure;

		ScriptFunction(FunctionNode def, RuntimeContext owner, RuntimeContext.Scope closure) {
			this.def = def;
			this.owner = owner;
			this.closure = closure;
		}

		@Override
		public String name() {
			return def.name == null ? "function" : def.name;
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// A call made with a RuntimeContext reuses that context; any other caller runs on the
			// context in which the function was defined.
			RuntimeContext rc = ctx instanceof RuntimeContext ? (RuntimeContext) ctx : owner;
			rc.checkTimeout();
			// The caller's scope is swapped for a new function-level scope built on the closure,
			// so the body sees variables from where it was defined and not the caller's locals;
			// finally restores the caller's scope even when an exception escapes.
			RuntimeContext.Scope prior = rc.getScope();
			rc.setScope(new RuntimeContext.Scope(closure, true));
			try {
				// Missing arguments are bound to null and extra ones are ignored; f(a, b) called
				// with one argument gives b the value null.
				for (int i = 0; i < def.params.size(); i++) {
					rc.declare(def.params.get(i), args != null && i < args.length ? args[i] : null, true);
				}
				// Reaching the end of the body returns null; a return statement throws
				// ReturnSignal, and its value becomes the call's result.
				def.body.eval(rc);
				return null;
			} catch (ReturnSignal r) {
				return r.value;
			} finally {
				rc.setScope(prior);
			}
		}

		@Override
		public String toString() {
			return "function " + name() + def.params;
		}
	}

	// ---------------------------------------------------------------- 语句

	static final class Block extends Node {
		final List<Node> statements;
		final boolean scoped;

		Block(List<Node> statements, boolean scoped, int line) {
			super(line);
			this.statements = statements;
			this.scoped = scoped;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			RuntimeContext rc = rc(ctx);
			// Only a scoped block opens a new non-function scope; an unscoped block declares
			// straight into the scope that is current.
			RuntimeContext.Scope prior = scoped ? rc.enter(false) : null;
			try {
				// 函数声明先于其他语句生效，可以先调用后定义
				for (Node n : statements) {
					if (n instanceof FunctionNode && ((FunctionNode) n).name != null) {
						n.eval(rc);
					}
				}
				// The result is the value of the last statement that is not a named function
				// declaration.
				Object last = null;
				for (Node n : statements) {
					if (!(n instanceof FunctionNode && ((FunctionNode) n).name != null)) {
						last = n.eval(rc);
					}
				}
				return last;
			} finally {
				if (scoped) {
					rc.setScope(prior);
				}
			}
		}

		@Override
		public String toString() {
			return "{...}";
		}
	}

	static final class VarDecl extends Node {
		final List<String> names;
		final List<Node> values;
		final boolean functionScope;

		VarDecl(List<String> names, List<Node> values, boolean functionScope, int line) {
			super(line);
			this.names = names;
			this.values = values;
			this.functionScope = functionScope;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			RuntimeContext rc = rc(ctx);
			Object v = null;
			for (int i = 0; i < names.size(); i++) {
				Node n = values.get(i);
				// A null value node means there is no initializer, so the name is declared as
				// null; names and values must be parallel lists of equal length, and the
				// declaration itself evaluates to null.
				v = n == null ? null : n.eval(rc);
				rc.declare(names.get(i), v, functionScope);
			}
			return null;
		}
	}

	static final class If extends Node {
		final Node test;
		final Node yes;
		final Node no;

		If(Node test, Node yes, Node no, int line) {
			super(line);
			this.test = test;
			this.yes = yes;
			this.no = no;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			if (Util.isTrue(test.eval(ctx))) {
				return yes.eval(ctx);
			}
			// Without an else branch, a false test yields null.
			return no == null ? null : no.eval(ctx);
		}
	}

	static final class Loop extends Node {
		final Node init;
		final Node test;
		final Node update;
		final Node body;
		final boolean testFirst;

		Loop(Node init, Node test, Node update, Node body, boolean testFirst, int line) {
			super(line);
			this.init = init;
			this.test = test;
			this.update = update;
			this.body = body;
			this.testFirst = testFirst;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			RuntimeContext rc = rc(ctx);
			// The loop gets its own scope, so variables declared in init are discarded once the
			// loop ends.
			RuntimeContext.Scope prior = rc.enter(false);
			try {
				if (init != null) {
					init.eval(rc);
				}
				boolean first = true;
				// When testFirst is false the first pass skips the test, which gives do-while
				// behaviour; a null test loops until break, as in for(;;).
				while ((!testFirst && first) || test == null || Util.isTrue(test.eval(rc))) {
					first = false;
					rc.checkTimeout();
					try {
						body.eval(rc);
					} catch (BreakSignal b) {
						break;
					} catch (ContinueSignal c) {
						// 继续下一轮
					}
					// Update also runs after continue, as in a for loop, but not after break.
					if (update != null) {
						update.eval(rc);
					}
				}
				return null;
			} finally {
				rc.setScope(prior);
			}
		}
	}

	static final class ForEach extends Node {
		final String var;
		final Node collection;
		final Node body;

		ForEach(String var, Node collection, Node body, int line) {
			super(line);
			this.var = var;
			this.collection = collection;
			this.body = body;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			RuntimeContext rc = rc(ctx);
			// The collection is evaluated before the loop scope opens, so it cannot see the loop
			// variable; the variable is declared once and then reassigned on each pass.
			Iterator<?> it = iterator(collection.eval(rc));
			RuntimeContext.Scope prior = rc.enter(false);
			try {
				rc.declare(var, null, false);
				while (it.hasNext()) {
					rc.checkTimeout();
					rc.assign(var, it.next());
					try {
						body.eval(rc);
					} catch (BreakSignal b) {
						break;
					} catch (ContinueSignal c) {
						// 继续下一轮
					}
				}
				return null;
			} finally {
				rc.setScope(prior);
			}
		}

		/**
		 * Null iterates as empty, a map yields its keys, an array of any element type is copied
		 * into a list up front, and Iterable is checked before Iterator.
		 */
		private Iterator<?> iterator(Object c) {
			if (c == null) {
				return new ArrayList<Object>(0).iterator();
			}
			if (c instanceof Map) {
				return ((Map<?, ?>) c).keySet().iterator();
			}
			if (c instanceof Iterable) {
				return ((Iterable<?>) c).iterator();
			}
			if (c.getClass().isArray()) {
				int n = Array.getLength(c);
				List<Object> list = new ArrayList<Object>(n);
				for (int i = 0; i < n; i++) {
					list.add(Array.get(c, i));
				}
				return list.iterator();
			}
			if (c instanceof Iterator) {
				return (Iterator<?>) c;
			}
			throw new IllegalArgumentException("第" + line + "行：" + collection + "不能遍历：" + c.getClass().getName());
		}
	}

	static final class Jump extends Node {
		final String kind;
		final Node value;

		Jump(String kind, Node value, int line) {
			super(line);
			this.kind = kind;
			this.value = value;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// break and continue ignore the value; return and throw evaluate it first, or use null
			// when it is absent, and any kind other than break, continue or return is thrown
			// through Throw.
			if ("break".equals(kind)) {
				throw new BreakSignal();
			}
			if ("continue".equals(kind)) {
				throw new ContinueSignal();
			}
			Object v = value == null ? null : value.eval(ctx);
			if ("return".equals(kind)) {
				throw new ReturnSignal(v);
			}
			throw Throw.create(v, line);
		}
	}

	static final class Try extends Node {
		final Node body;
		final String var;
		final Node handler;
		final Node fin;

		Try(Node body, String var, Node handler, Node fin, int line) {
			super(line);
			this.body = body;
			this.var = var;
			this.handler = handler;
			this.fin = fin;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			RuntimeContext rc = rc(ctx);
			// Signals are rethrown untouched, so return, break and continue inside try skip the
			// handler, yet the finally block still runs for them; only RuntimeException reaches
			// the handler.
			try {
				return body.eval(rc);
			} catch (Signal s) {
				throw s;
			} catch (RuntimeException e) {
				if (handler == null) {
					throw e;
				}
				// The handler runs in its own scope, so the catch variable, which holds
				// Throw.valueOf of the exception, is gone after the handler finishes.
				RuntimeContext.Scope prior = rc.enter(false);
				try {
					if (var != null) {
						rc.declare(var, Throw.valueOf(e), false);
					}
					return handler.eval(rc);
				} finally {
					rc.setScope(prior);
				}
			} finally {
				if (fin != null) {
					fin.eval(rc);
				}
			}
		}
	}

	/** 顺序执行多个元素（语法构造器的语句体之后还有后续元素时使用） */
	static final class Sequence extends Node {
		final Object[] items;

		Sequence(Object[] items, int line) {
			super(line);
			this.items = items;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			Object last = null;
			for (Object o : items) {
				// Items go through Util.eval because they are raw elements from syntax
				// constructors and need not be Nodes; the value of the last item is returned.
				last = Util.eval(ctx, o);
			}
			return last;
		}
	}

	/** 语法构造器分析得到的元素 */
	static final class Wrapped extends Node {
		final Object element;

		Wrapped(Object element, int line) {
			super(line);
			this.element = element;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			return Util.eval(ctx, element);
		}

		@Override
		public String toString() {
			return String.valueOf(element);
		}
	}

	/** 整个脚本：返回 return 的值，没有 return 时返回最后一条语句的值 */
	static final class Root extends Node {
		final Block block;

		Root(Block block) {
			super(1);
			this.block = block;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			try {
				// A break or continue outside any loop ends the script with null instead of
				// escaping to the caller.
				return block.eval(ctx);
			} catch (ReturnSignal r) {
				return r.value;
			} catch (BreakSignal | ContinueSignal s) {
				return null;
			}
		}
	}

	public static Object sequence(Object first, Object next, int line) {
		// A null next returns first unchanged, so no one-item Sequence is built.
		return next == null ? first : new Sequence(new Object[] { first, next }, line);
	}

	public static Object sequence(Object[] items, int line) {
		return new Sequence(items, line);
	}
}
