package kd.isc.iscb.util.script.core;

/**
 * 赋值器：把值写入一个可赋值表达式（变量名、a.b、a[i]）所指的位置，见 Script.asSetter()。
 * ctx 与 Script.eval(Object) 相同：Context、Map、ScriptContext 或 null。
 */
public interface Storer {
	/**
	 * Writes value to the target the assignable expression denotes in ctx.
	 */
	void store(Object ctx, Object value);
}
