package kd.isc.iscb.util.script.core;

/**
 * 标记：语法构造器构成语句而不是表达式，不能出现在表达式中间。
 */
public interface NotExpression {
}
