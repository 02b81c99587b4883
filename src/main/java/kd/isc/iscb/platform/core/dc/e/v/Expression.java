/*
 * Contract for #{...} expressions: eval receives the expression text together with the transform
 * settings, the row data and the assembler.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * 形如 #{xxx(...)} 的取值表达式
 */
public interface Expression {

	Object eval(String expr, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler);
}
