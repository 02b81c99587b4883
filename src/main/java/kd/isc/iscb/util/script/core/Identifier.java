package kd.isc.iscb.util.script.core;

/**
 * 脚本中具名的元素（函数、系统变量、语法构造器、属性访问器等），以 name() 注册到脚本上下文。
 */
public interface Identifier {
	/**
	 * Registration key in the script context; scripts refer to the element by this name.
	 */
	String name();
}
