/*
 * Chooses an Evaluator for a field mapping from its source path and fixed value, and supplies
 * NULL, which yields null at level 1 on the source, for mappings that have neither.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public class EvaluatorFactory {

	/**
	 * 总是返回 null 的取值器
	 */
	public static final Evaluator NULL = new Evaluator() {
		@Override
		public int level() {
			return 1;
		}

		@Override
		public Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
			return null;
		}

		@Override
		public boolean runOnSource() {
			return true;
		}

		@Override
		public String toString() {
			return "null";
		}
	};

	/**
	 * 按字段映射的配置创建取值器
	 * 
	 * @param src         源字段（可以是 a.b.c 形式的路径）
	 * @param fixed_value 固定值或表达式（#{...}、&lt;%...%&gt;、${seq}、${acc(...)}）
	 * @param assembler   目标字段组装器，可以为空
	 */
	public static Evaluator get(String src, String fixed_value, PropertyAssembler assembler) {
		// A fixed value wins over src. It is not trimmed, and any fixed value other than ${seq} or
		// ${acc(...) becomes an ExprEvaluator, even plain text.
		if (fixed_value != null) {
			if (isAnalysisExpr(fixed_value)) {
				return new AnalysisEvaluator(fixed_value);
			}
			return new ExprEvaluator(fixed_value, assembler);
		}
		if (src == null) {
			return NULL;
		}
		src = src.trim();
		if (isAnalysisExpr(src)) {
			return new AnalysisEvaluator(src);
		}
		// Checked after trimming: " a.b " becomes a PropertyEvaluator for "a.b", while "#{x}" or
		// "<%...%>" becomes an ExprEvaluator.
		if (src.startsWith("#{") || src.startsWith("<%")) {
			return new ExprEvaluator(src, assembler);
		}
		return new PropertyEvaluator(src);
	}

	private static boolean isAnalysisExpr(String s) {
		// ${seq} must match exactly; any text starting with ${acc( counts, without checking how it
		// ends.
		return "${seq}".equals(s) || s.startsWith("${acc(");
	}
}
