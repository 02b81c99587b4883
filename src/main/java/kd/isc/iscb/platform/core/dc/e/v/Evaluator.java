/*
 * Contract for computing a mapped source value: level gives the path depth, eval computes the
 * value from the row, and runOnSource says whether it runs before the target is assembled.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * 字段映射中的源值取值器：从源数据（或已组装的目标数据）中计算出一个值。
 */
public interface Evaluator {

	/**
	 * 取值路径的层级（1 为表头，2 为分录……），未知时返回 -1
	 */
	int level();

	Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler);

	/**
	 * 是否在组装目标数据前、基于源数据执行
	 */
	boolean runOnSource();
}
