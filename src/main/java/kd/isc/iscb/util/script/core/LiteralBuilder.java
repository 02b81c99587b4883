package kd.isc.iscb.util.script.core;

/**
 * 语法构造器自定义字面量的入口；构造器返回 null 时不提供字面量。
 */
public interface LiteralBuilder {
}
