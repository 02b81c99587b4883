/*
 * Wraps a name so it can be marked as a run-time variable. Instances come only from create, since
 * the constructor is private.
 */
package kd.isc.iscb.util.script.core;

/**
 * 引用：编译上下文中把某个名称声明为运行时变量（值取自/写入运行时上下文），而不是编译期常量。
 */
public final class Reference implements Identifier {
	private final String name;

	private Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return "Reference(" + name + ")";
	}
}
