package kd.isc.iscb.util.script.core;

/**
 * 系统变量：以 name() 注册，脚本读取该名称时在运行上下文中求值（例如 $process）。
 */
public interface SysVariable extends Identifier, Evaluator {
}
