package kd.isc.iscb.util.script.core;

/**
 * 语法构造器自定义语句切分方式的入口；构造器返回 null 时使用默认切分（关键字后跟操作数和语句体）。
 */
public interface StatementBuilder {
}
