package kd.isc.iscb.platform.core.mapping.stringsimilarity;

/**
 * 字符串相似度算法接口
 */
public interface StringSimilarity {

	/**
	 * 计算字符串间的相似度，返回值为[0, 1]区间内的双精度浮点数
	 * 
	 * @param left ：左侧字符串
	 * @param right ：右侧字符串
	 * @return 字符串相似度
	 */
	double calculate(CharSequence left, CharSequence right);
}
