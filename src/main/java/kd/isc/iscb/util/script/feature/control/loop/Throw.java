/*
 * Converts between script throw/catch values and Java exceptions, and renders any thrown value or
 * exception as message text. create builds the exception for a throw, valueOf recovers the
 * original value for a catch, and toMessage supplies the ThrownValue message.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 脚本 throw 语句的支持：抛出的值转换为异常，异常或值转换为提示消息。
 */
public final class Throw {
	private Throw() {
	}

	/**
	 * 脚本 throw 的非异常值包装成的异常
	 */
	public static final class ThrownValue extends RuntimeException {
		private static final long serialVersionUID = 1L;
		/**
		 * The field is transient, so the value is not serialized with the exception and is null
		 * after deserialization.
		 */
		private final transient Object value;

		ThrownValue(Object value, String message) {
			super(message);
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	/**
	 * 第 line 行 throw value：异常原样抛出，其他值包装为 ThrownValue
	 */
	public static RuntimeException create(Object value, int line) {
		// create only returns the exception; the caller throws it. Runtime exceptions pass through
		// unchanged, so their type survives to the catch.
		if (value instanceof RuntimeException) {
			return (RuntimeException) value;
		}
		if (value instanceof Throwable) {
			// Checked throwables are wrapped so they can be thrown unchecked, keeping the original
			// message and cause.
			return new IllegalStateException(((Throwable) value).getMessage(), (Throwable) value);
		}
		return new ThrownValue(value, toMessage(value));
	}

	/**
	 * catch (e) 中 e 的值：ThrownValue 取其原值，其他异常原样
	 */
	public static Object valueOf(Throwable e) {
		// Unwrapping here means a script that throws "x" and catches e sees "x", not the wrapper.
		return e instanceof ThrownValue ? ((ThrownValue) e).getValue() : e;
	}

	/**
	 * 把值（调试表达式的结果、抛出的对象）转换为文本消息
	 */
	public static String toMessage(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof ThrownValue) {
			return toMessage(((ThrownValue) value).getValue());
		}
		if (value instanceof Throwable) {
			StringBuilder s = new StringBuilder();
			// Walks the cause chain, writing one line per exception separated by CRLF. The loop
			// stops when an exception names itself as its cause, so it cannot spin forever. An
			// exception with no message shows its class name instead.
			for (Throwable t = (Throwable) value; t != null; t = t.getCause() == t ? null : t.getCause()) {
				if (s.length() > 0) {
					s.append("\r\n");
				}
				s.append(t.getMessage() == null ? t.getClass().getName() : t.getMessage());
			}
			return s.toString();
		}
		// Maps, collections and arrays are rendered as JSON that keeps null values, formats dates
		// and omits circular-reference markers.
		if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
			return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue,
					SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
		}
		return value.toString();
	}
}
