/*
 * Turns localized message patterns into IscBizException instances. Each Resource holds a
 * MultiLangEnumBridge text and the class of the bundle that declares it. Its format method loads
 * the pattern and fills it with String.format. The three subclasses differ only in which arguments
 * and which cause they pass on to IscBizException.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 国际化错误资源的基础接口。各模块的错误接口继承本接口，用其中的三种资源声明错误：
 * <ul>
 * <li>X：包装一个异常，消息中唯一的 %s 为原异常的消息，用 wrap(e) 创建异常</li>
 * <li>E：带原因异常和若干参数，用 create(e, args...) 创建异常</li>
 * <li>C：只带参数，用 create(args...) 创建异常</li>
 * </ul>
 */
public interface ResourceBundle {

	abstract class Resource {
		private final MultiLangEnumBridge text;
		private final Class<?> bundle;

		protected Resource(MultiLangEnumBridge text, Class<?> bundle) {
			this.text = text;
			this.bundle = bundle;
		}

		protected String format(Object... args) {
			String pattern = text.loadKDString();
			// With no arguments the loaded pattern is returned unchanged, so a literal % in it is
			// never parsed.
			if (args == null || args.length == 0) {
				return pattern;
			}
			try {
				return String.format(pattern, args);
			} catch (RuntimeException e) {
				return pattern + " " + java.util.Arrays.toString(args);
			}
		}

		@Override
		public String toString() {
			return bundle.getSimpleName() + ":" + text.loadKDString();
		}
	}

	/** 包装异常的资源 */
	class X extends Resource {
		public X(MultiLangEnumBridge text, Class<?> bundle) {
			super(text, bundle);
		}

		public IscBizException wrap(Throwable e) {
			// The message falls back to toString() when getMessage() is null, so a
			// NullPointerException without a message still contributes its class name.
			String reason = e == null ? null : (e.getMessage() == null ? e.toString() : e.getMessage());
			return new IscBizException(format(reason), e);
		}
	}

	/** 带原因异常和参数的资源 */
	class E extends Resource {
		public E(MultiLangEnumBridge text, Class<?> bundle) {
			super(text, bundle);
		}

		public IscBizException create(Throwable e, Object... args) {
			return new IscBizException(format(args), e);
		}
	}

	/** 只带参数的资源 */
	class C extends Resource {
		public C(MultiLangEnumBridge text, Class<?> bundle) {
			super(text, bundle);
		}

		public IscBizException create(Object... args) {
			return new IscBizException(format(args));
		}
	}
}
