package kd.isc.iscb.util.script.context;

/**
 * 脚本可访问的属性集合：作为脚本运行上下文时提供变量，作为对象时脚本以 obj.name 读写其属性。
 */
public interface Context {
	Object get(String property);

	/**
	 * @return 是否已写入；返回 false 时脚本把值保存在自己的局部变量中
	 */
	boolean set(String property, Object value);

	/**
	 * Tells a property stored as null apart from an absent one, since get returns null for both.
	 */
	boolean contains(String property);
}
