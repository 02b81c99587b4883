/*
 * Runtime helpers the script engine uses for values and member access. They cover truthiness and
 * number coercion, arithmetic with an exact BigDecimal path, equality and ordering across types,
 * and reading, writing and calling members of maps, contexts, toolkits, lists, arrays and Java
 * objects through reflection. getProperty, setProperty and invokeMethod try a fixed order of
 * sources and stop at the first that applies. findMethod and convert then match the arguments to a
 * Java method and adapt them to its parameter types.
 */
package kd.isc.iscb.util.script;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.RuntimeContext;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Statement;

/**
 * 脚本运行的公共操作：取值、运算、属性访问、方法调用。
 */
public final class Util {
	private Util() {
	}

	/**
	 * 读取运行上下文中的变量，未定义时返回 null
	 */
	public static Object get(ScriptContext ctx, String name) {
		// A null context reads every name as undefined.
		return ctx == null ? null : ctx.getAttribute(name);
	}

	/**
	 * 执行一个元素：语法树节点/Evaluator 在上下文中求值，其他对象原样返回
	 */
	public static Object eval(ScriptContext ctx, Object element) {
		if (element instanceof Evaluator) {
			// A value that is not an Evaluator is already a literal and passes through unchanged.
			return ((Evaluator) element).eval(ctx);
		}
		return element;
	}

	/**
	 * 取语法构造器语句中关键字之后第 offset 个操作数
	 */
	public static Object getElement(Statement statement, Constructor.Position pos, int offset) throws ScriptException {
		return pos.getOperand(statement, offset);
	}

	/**
	 * 检查替换表达式中的正则是否合法
	 */
	public static void checkPatternStr(Map<String, Object> data, String regex) {
		try {
			// Compiling the pattern is the check. A failure is rethrown with the regex and the
			// parser's description.
			Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("正则表达式“" + regex + "”不合法：" + e.getDescription(), e);
		}
	}

	// ---------------------------------------------------------------- 值与运算

	public static boolean isTrue(Object v) {
		// Falsy values are null, false, numeric zero and the empty string. NaN is not equal to
		// zero, so it counts as true. Every other object, including an empty collection or a
		// whitespace-only string, is true.
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		if (v instanceof String) {
			return ((String) v).length() > 0;
		}
		return true;
	}

	public static Number toNumber(Object v) {
		if (v == null) {
			// null and blank text become Integer 0, booleans become 1 or 0, and dates become their
			// epoch milliseconds.
			return 0;
		}
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1 : 0;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return 0;
		}
		// Text that is not numeric throws NumberFormatException from BigDecimal.
		BigDecimal d = new BigDecimal(s);
		// Text without a decimal point or an exponent is narrowed to Integer or Long when it fits.
		// For example, "42" gives Integer 42, "5000000000" gives a Long, and "42.0" stays a
		// BigDecimal.
		return s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0 ? narrow(d) : d;
	}

	private static Number narrow(BigDecimal d) {
		// Only whole values narrow: a scale of 0 or less means no fraction digits, and a bit
		// length under 64 keeps the value within a long.
		if (d.scale() <= 0 && d.toBigInteger().bitLength() < 64) {
			long l = d.longValue();
			// The smallest of Integer or Long that holds the value is returned.
			return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Number) (int) l : (Number) l;
		}
		return d;
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static BigDecimal toDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger) n);
		}
		if (isIntegral(n)) {
			return BigDecimal.valueOf(n.longValue());
		}
		// Double and Float go through their decimal string, so 0.1 becomes exactly 0.1 rather than
		// its binary expansion. NaN and infinity throw NumberFormatException.
		return new BigDecimal(n.toString());
	}

	public static Object negate(Object v) {
		Number n = toNumber(v);
		if (isIntegral(n)) {
			// Integers are negated through BigDecimal so no value wraps. Negating
			// Integer.MIN_VALUE gives a Long, and negating Long.MIN_VALUE no longer fits in 64
			// bits, so it stays a BigDecimal.
			return narrow(BigDecimal.valueOf(n.longValue()).negate());
		}
		if (n instanceof Double || n instanceof Float) {
			return -n.doubleValue();
		}
		return toDecimal(n).negate();
	}

	/**
	 * 二元运算：+ - * / % 比较与相等
	 */
	public static Object operate(String op, Object a, Object b) {
		switch (op) {
		case "+":
			// A String or Character on either side makes + concatenate, with null shown as "null"
			// and a BigDecimal in plain form.
			if (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character) {
				return toString(a) + toString(b);
			}
			// A date plus a number adds milliseconds and keeps a Date. A number plus a date falls
			// through to arithmetic, where the date becomes its milliseconds and the result is a
			// number.
			if (a instanceof Date && b instanceof Number) {
				return new Date(((Date) a).getTime() + ((Number) b).longValue());
			}
			return arithmetic(op, a, b);
		case "-":
		case "*":
		case "/":
		case "%":
			return arithmetic(op, a, b);
		case "==":
		// The strict and loose operators behave the same.
		case "===":
			return isEqual(a, b);
		case "!=":
		case "!==":
			return !isEqual(a, b);
		case "<":
			return compare(a, b) < 0;
		case ">":
			return compare(a, b) > 0;
		case "<=":
			return compare(a, b) <= 0;
		case ">=":
			return compare(a, b) >= 0;
		default:
			throw new IllegalArgumentException("不支持的运算符：" + op);
		}
	}

	private static Object arithmetic(String op, Object a, Object b) {
		// Both operands null gives null; a single null counts as 0.
		if (a == null && b == null) {
			return null;
		}
		Number x = toNumber(a);
		Number y = toNumber(b);
		// When a Float or Double is involved and neither side is a BigDecimal, double math is
		// used. In that case division by zero gives Infinity or NaN instead of throwing.
		if ((x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float)
				&& !(x instanceof BigDecimal) && !(y instanceof BigDecimal)) {
			double p = x.doubleValue();
			double q = y.doubleValue();
			switch (op) {
			case "+":
				return p + q;
			case "-":
				return p - q;
			case "*":
				return p * q;
			case "/":
				return p / q;
			default:
				return p % q;
			}
		}
		// Every other case, including integers and a BigDecimal mixed with a double, is computed
		// exactly in BigDecimal.
		BigDecimal p = toDecimal(x);
		BigDecimal q = toDecimal(y);
		BigDecimal r;
		switch (op) {
		case "+":
			r = p.add(q);
			break;
		case "-":
			r = p.subtract(q);
			break;
		case "*":
			r = p.multiply(q);
			break;
		case "/":
			// Division by zero throws on this path.
			if (q.signum() == 0) {
				throw new ArithmeticException("除数为零：" + a + " / " + b);
			}
			try {
				// The exact quotient is tried first. A non-terminating one such as 1/3 throws and
				// is retried with DECIMAL64, which keeps 16 significant digits.
				r = p.divide(q);
			} catch (ArithmeticException e) {
				r = p.divide(q, MathContext.DECIMAL64);
			}
			break;
		default:
			r = p.remainder(q);
		}
		// Two integer operands give an integer when the result is whole: 6/3 gives Integer 2. A
		// fractional result such as 7/2 gives the BigDecimal 3.5 with trailing zeros stripped.
		if (isIntegral(x) && isIntegral(y)) {
			try {
				return narrow(new BigDecimal(r.toBigIntegerExact()));
			} catch (ArithmeticException e) {
				return r.stripTrailingZeros();
			}
		}
		// With a non-integer operand the BigDecimal is returned as it is. For example, 1.5 + 1
		// gives 2.5.
		return r;
	}

	public static boolean isEqual(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			// Numbers compare by value across types, so Integer 1, Long 1 and 1.0 are all equal. A
			// NaN or infinite double throws in toDecimal.
			return toDecimal((Number) a).compareTo(toDecimal((Number) b)) == 0;
		}
		if (a instanceof Character || b instanceof Character) {
			// A Character equals a one-character String with the same text.
			return a.toString().equals(b.toString());
		}
		// Otherwise plain equals applies, so a number never equals its string form.
		return a.equals(b);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			if (a == b) {
				return 0;
			}
			// null sorts before every non-null value.
			return a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return toDecimal((Number) a).compareTo(toDecimal((Number) b));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Number || b instanceof Number) {
			// A number against a non-number converts the other side with toNumber, so 10 compared
			// with "9" is numeric and gives a positive result. Text that is not numeric throws
			// NumberFormatException.
			return toDecimal(toNumber(a)).compareTo(toDecimal(toNumber(b)));
		}
		// Natural order is used when b is an instance of a's class.
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		// Other pairs fall back to comparing their text forms.
		return toString(a).compareTo(toString(b));
	}

	public static String toString(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof BigDecimal) {
			// Plain form avoids exponent notation: 1E+3 shows as 1000.
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	// ---------------------------------------------------------------- 属性与方法

	/**
	 * 读取 obj.name：Map 的键、Context 的属性、工具包的函数、列表/字符串长度、JavaBean 属性或 get(String) 方法
	 */
	public static Object getProperty(Object obj, String name) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Map) {
			// A missing key gives null without trying any other source.
			return ((Map<?, ?>) obj).get(name);
		}
		if (obj instanceof Context) {
			return ((Context) obj).get(name);
		}
		if (obj instanceof ScriptContext) {
			return ((ScriptContext) obj).getAttribute(name);
		}
		// A toolkit exposes its functions as properties. A name it lacks falls through to the
		// generic lookups below.
		if (obj instanceof AbstractToolKit) {
			NativeFunction fn = ((AbstractToolKit) obj).getFunction(name);
			if (fn != null) {
				return fn;
			}
		}
		// length and size both give the element or character count. On other types these names
		// fall through.
		if ("length".equals(name) || "size".equals(name)) {
			if (obj instanceof Collection) {
				return ((Collection<?>) obj).size();
			}
			if (obj instanceof CharSequence) {
				return ((CharSequence) obj).length();
			}
			if (obj.getClass().isArray()) {
				return Array.getLength(obj);
			}
		}
		// A name made only of digits reads a list or array element, so "0" reads the first
		// element.
		if ((obj instanceof List || obj.getClass().isArray()) && isIndex(name)) {
			return getIndexed(obj, Integer.parseInt(name));
		}
		// For plain objects the order is a getX or isX getter, then a public instance field, then
		// a get(String) method. If none is found the result is null.
		Method getter = findGetter(obj.getClass(), name);
		if (getter != null) {
			return invoke(getter, obj, new Object[0]);
		}
		Field f = findField(obj.getClass(), name);
		if (f != null) {
			try {
				return f.get(obj);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		Method get = findMethod(obj.getClass(), "get", new Object[] { name });
		if (get != null) {
			return invoke(get, obj, new Object[] { name });
		}
		return null;
	}

	public static boolean hasProperty(Object obj, String name) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).containsKey(name);
		}
		if (obj instanceof Context) {
			return ((Context) obj).contains(name);
		}
		if (obj instanceof ScriptContext) {
			// -1 means no scope defines the name.
			return ((ScriptContext) obj).getAttributesScope(name) != -1;
		}
		if (obj instanceof AbstractToolKit && ((AbstractToolKit) obj).getFunction(name) != null) {
			return true;
		}
		// For plain objects only a getter or a public field counts. Unlike getProperty, length,
		// size, indexes and a get(String) method are not reported.
		return findGetter(obj.getClass(), name) != null || findField(obj.getClass(), name) != null;
	}

	/**
	 * 写入 obj.name：Map、Context、列表下标、JavaBean setter、公有字段或 set(String, Object) 方法
	 */
	@SuppressWarnings("unchecked")
	public static void setProperty(Object obj, String name, Object value) {
		// obj must not be null: a null obj gets past every instanceof check and throws
		// NullPointerException at getClass below.
		if (obj instanceof Map) {
			((Map<String, Object>) obj).put(name, value);
			return;
		}
		if (obj instanceof Context) {
			// A false return from Context.set becomes an IllegalArgumentException.
			if (!((Context) obj).set(name, value)) {
				throw new IllegalArgumentException("属性（" + name + "）不可写入。");
			}
			return;
		}
		if (obj instanceof ScriptContext) {
			((ScriptContext) obj).setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
			return;
		}
		if ((obj instanceof List || obj.getClass().isArray()) && isIndex(name)) {
			setIndexed(obj, Integer.parseInt(name), value);
			return;
		}
		// The setter name is built from the property name: amount becomes setAmount. An empty name
		// throws StringIndexOutOfBoundsException at charAt.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method m = findMethod(obj.getClass(), setter, new Object[] { value });
		if (m != null) {
			invoke(m, obj, new Object[] { value });
			return;
		}
		Field f = findField(obj.getClass(), name);
		// A final field is skipped, and the write falls through to set(String, Object).
		if (f != null && !Modifier.isFinal(f.getModifiers())) {
			try {
				f.set(obj, convert(value, f.getType()));
				return;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		m = findMethod(obj.getClass(), "set", new Object[] { name, value });
		if (m != null) {
			invoke(m, obj, new Object[] { name, value });
			return;
		}
		throw new IllegalArgumentException(obj.getClass().getName() + "没有可写入的属性（" + name + "）。");
	}

	/**
	 * 脚本中的 obj.name：编译上下文以“.”登记了属性访问器时由访问器处理
	 */
	public static Object getMember(RuntimeContext ctx, Object obj, String name) {
		// An accessor stored under "." in the context constants takes over every member read for
		// that context. setMember applies the same rule to writes.
		Object acc = ctx.getConstants().get(".");
		if (acc instanceof TestedBeforeNameAccessor) {
			return ((TestedBeforeNameAccessor) acc).get(obj, name);
		}
		return getProperty(obj, name);
	}

	public static void setMember(RuntimeContext ctx, Object obj, String name, Object value) {
		Object acc = ctx.getConstants().get(".");
		if (acc instanceof TestedBeforeNameAccessor) {
			((TestedBeforeNameAccessor) acc).set(obj, name, value);
		} else {
			setProperty(obj, name, value);
		}
	}

	private static boolean isIndex(String s) {
		// At most 9 digits, so Integer.parseInt cannot overflow: 999999999 is below
		// Integer.MAX_VALUE.
		if (s.isEmpty() || s.length() > 9) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 读取 obj[index]
	 */
	public static Object getIndexed(Object obj, Object index) {
		if (obj == null) {
			return null;
		}
		if (index instanceof Number) {
			// A fractional index is truncated toward zero, so 1.9 reads index 1.
			int i = ((Number) index).intValue();
			if (obj instanceof List) {
				List<?> list = (List<?>) obj;
				// An index out of range reads as null rather than throwing.
				return i >= 0 && i < list.size() ? list.get(i) : null;
			}
			if (obj.getClass().isArray()) {
				return i >= 0 && i < Array.getLength(obj) ? Array.get(obj, i) : null;
			}
			if (obj instanceof CharSequence) {
				CharSequence s = (CharSequence) obj;
				// A character is returned as a one-character String.
				return i >= 0 && i < s.length() ? String.valueOf(s.charAt(i)) : null;
			}
			// A map is read with the numeric key itself only when that key is present. Otherwise
			// the key is tried as text through getProperty.
			if (obj instanceof Map && ((Map<?, ?>) obj).containsKey(index)) {
				return ((Map<?, ?>) obj).get(index);
			}
		}
		// Non-numeric indexes and other types go through the property path, with the index turned
		// into text.
		return getProperty(obj, String.valueOf(index));
	}

	@SuppressWarnings("unchecked")
	public static void setIndexed(Object obj, Object index, Object value) {
		if (index instanceof Number) {
			int i = ((Number) index).intValue();
			if (obj instanceof List) {
				List<Object> list = (List<Object>) obj;
				// Lists grow with nulls up to the index: setting index 3 on an empty list gives
				// [null, null, null, v]. A negative index fails in list.set.
				while (list.size() <= i) {
					list.add(null);
				}
				list.set(i, value);
				return;
			}
			if (obj.getClass().isArray()) {
				// Arrays do not grow, so an index out of range throws. The value is converted to
				// the array's component type first.
				Array.set(obj, i, convert(value, obj.getClass().getComponentType()));
				return;
			}
		}
		setProperty(obj, String.valueOf(index), value);
	}

	/**
	 * 脚本中的 obj.name(args)：对象自带的函数属性 → 适用于该对象的工具包函数 → Java 公有方法
	 */
	public static Object invokeMethod(ScriptContext ctx, Object obj, String name, Object[] args) {
		if (obj == null) {
			throw new NullPointerException("不能在 null 上调用方法（" + name + "）。");
		}
		// Containers come first. A NativeFunction stored under the name is called with the given
		// arguments, and a value of any other kind falls through.
		if ((obj instanceof Map || obj instanceof Context || obj instanceof AbstractToolKit
				|| obj instanceof ScriptContext) && hasProperty(obj, name)) {
			Object fn = getProperty(obj, name);
			if (fn instanceof NativeFunction) {
				return ((NativeFunction) fn).call(ctx, args);
			}
		}
		// Toolkits come next, in registration order. The first one that has the function and
		// accepts obj through isFor is called, with obj added as argument 0.
		for (AbstractToolKit tk : Script.getToolKits()) {
			NativeFunction fn = tk.getFunction(name);
			if (fn != null && tk.isFor(obj)) {
				Object[] a = new Object[args.length + 1];
				a[0] = obj;
				System.arraycopy(args, 0, a, 1, args.length);
				return fn.call(ctx, a);
			}
		}
		// Last is a public Java method with the same number of arguments. push on a List falls
		// back to add.
		Method m = findMethod(obj.getClass(), name, args);
		if (m == null && "push".equals(name) && obj instanceof List) {
			m = findMethod(obj.getClass(), "add", args);
		}
		if (m != null) {
			return invoke(m, obj, args);
		}
		throw new IllegalArgumentException(obj.getClass().getName() + "没有方法（" + name + "），参数个数：" + args.length + "。");
	}

	private static Method findGetter(Class<?> c, String name) {
		if (name.isEmpty()) {
			return null;
		}
		// For example, name becomes getName, then isName.
		String n = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method m = findMethod(c, "get" + n, new Object[0]);
		if (m == null) {
			m = findMethod(c, "is" + n, new Object[0]);
		}
		return m;
	}

	private static Field findField(Class<?> c, String name) {
		try {
			// Only public fields are found, and static ones are excluded.
			Field f = c.getField(name);
			return Modifier.isStatic(f.getModifiers()) ? null : f;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * Scans the public methods with the same name and number of arguments. A candidate where every
	 * non-null argument is an instance of its boxed parameter type is exact and returned at once.
	 * Otherwise the first candidate that only needs a number-to-number or any-to-String conversion
	 * is kept. A null argument matches any parameter that is not primitive.
	 */
	private static Method findMethod(Class<?> c, String name, Object[] args) {
		Method best = null;
		for (Method m : c.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			boolean ok = true;
			boolean exact = true;
			for (int i = 0; i < types.length && ok; i++) {
				Object a = args[i];
				// A primitive parameter is compared through its wrapper, so an Integer argument
				// matches int.
				Class<?> t = wrap(types[i]);
				if (a == null) {
					ok = !types[i].isPrimitive();
				} else if (!t.isInstance(a)) {
					exact = false;
					ok = (Number.class.isAssignableFrom(t) && a instanceof Number) || t == String.class;
				}
			}
			if (ok) {
				if (exact) {
					return accessible(m);
				}
				// The first loose match is kept. getMethods returns methods in no fixed order, so
				// which of several loose overloads is chosen is not fixed.
				if (best == null) {
					best = m;
				}
			}
		}
		return best == null ? null : accessible(best);
	}

	private static Method accessible(Method m) {
		// A public method declared in a non-public class cannot be invoked reflectively from
		// another package. So the same signature is looked for on an interface or a public
		// superclass, and access is forced only if none has it.
		if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
			// 非公有类的公有方法：找接口或父类中声明的同一方法
			for (Class<?> c = m.getDeclaringClass(); c != null; c = c.getSuperclass()) {
				for (Class<?> i : c.getInterfaces()) {
					try {
						return i.getMethod(m.getName(), m.getParameterTypes());
					} catch (NoSuchMethodException e) {
						// 继续查找
					}
				}
				if (c != m.getDeclaringClass() && Modifier.isPublic(c.getModifiers())) {
					try {
						return c.getMethod(m.getName(), m.getParameterTypes());
					} catch (NoSuchMethodException e) {
						// 继续查找
					}
				}
			}
			// Reached only when no interface or public superclass declares the method.
			m.setAccessible(true);
		}
		return m;
	}

	private static Object invoke(Method m, Object obj, Object[] args) {
		Class<?>[] types = m.getParameterTypes();
		Object[] a = new Object[args.length];
		// Each argument is converted to its parameter type before the call.
		for (int i = 0; i < a.length; i++) {
			a[i] = convert(args[i], types[i]);
		}
		try {
			return m.invoke(obj, a);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// The target's own exception is unwrapped. Runtime exceptions and errors are rethrown
			// as they are, and checked ones are wrapped in IllegalStateException.
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new IllegalStateException(t.getMessage(), t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Class<?> wrap(Class<?> t) {
		return MethodType.methodType(t).wrap().returnType(); // 基本类型对应的包装类
	}

	/**
	 * 把脚本值转换为 Java 参数类型（数字之间、任意值到字符串）
	 */
	public static Object convert(Object v, Class<?> type) {
		Class<?> t = wrap(type);
		// null and values that already match pass through unchanged. The target type is boxed
		// first, so int accepts an Integer.
		if (v == null || t.isInstance(v)) {
			return v;
		}
		if (t == String.class) {
			return toString(v);
		}
		// A number value or a number target goes through toNumber and then Java's narrowing
		// conversion. For example, 3.9 to Integer gives 3, and "12" to Long gives 12.
		if (v instanceof Number || Number.class.isAssignableFrom(t)) {
			Number n = toNumber(v);
			if (t == Integer.class) {
				return n.intValue();
			}
			if (t == Long.class) {
				return n.longValue();
			}
			if (t == Double.class) {
				return n.doubleValue();
			}
			if (t == Float.class) {
				return n.floatValue();
			}
			if (t == Short.class) {
				return n.shortValue();
			}
			if (t == Byte.class) {
				return n.byteValue();
			}
			if (t == BigDecimal.class) {
				return toDecimal(n);
			}
			if (t == BigInteger.class) {
				return toDecimal(n).toBigInteger();
			}
		}
		// Boolean targets use script truthiness, so 0 gives false and "x" gives true.
		if (t == Boolean.class) {
			return isTrue(v);
		}
		// Any other mismatch is returned unconverted, and Method.invoke then decides whether it is
		// accepted.
		return v;
	}
}
