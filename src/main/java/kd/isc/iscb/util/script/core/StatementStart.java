package kd.isc.iscb.util.script.core;

/**
 * 标记：语法构造器可以作为语句的开头（如 WithContext {...} {...}）。
 */
public interface StatementStart {
}
