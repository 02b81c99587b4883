/*
 * Chains several Contexts and skips null entries. get and contains use the first context that
 * contains the property. set writes to that owner if there is one; otherwise it offers the value
 * to each context in turn until one accepts.
 */
package kd.isc.iscb.util.script.context;

/**
 * 组合上下文：按顺序查找属性，第一个包含该属性的上下文优先；写入时写到已包含该属性的上下文，否则写到第一个接受写入的上下文。
 */
public class CompositeContext implements Context {
	private final Context[] contexts;

	public CompositeContext(Context[] contexts) {
		this.contexts = contexts;
	}

	@Override
	public Object get(String property) {
		for (Context c : contexts) {
			if (c != null && c.contains(property)) {
				return c.get(property);
			}
		}
		return null;
	}

	@Override
	public boolean set(String property, Object value) {
		for (Context c : contexts) {
			if (c != null && c.contains(property)) {
				return c.set(property, value);
			}
		}
		// This second pass runs only for properties no context holds, and returns false when every
		// context refuses.
		for (Context c : contexts) {
			if (c != null && c.set(property, value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean contains(String property) {
		for (Context c : contexts) {
			if (c != null && c.contains(property)) {
				return true;
			}
		}
		return false;
	}
}
