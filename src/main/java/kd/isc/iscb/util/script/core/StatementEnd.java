package kd.isc.iscb.util.script.core;

/**
 * 标记：语法构造器在其语句体之后结束语句，不需要分号。
 */
public interface StatementEnd {
}
