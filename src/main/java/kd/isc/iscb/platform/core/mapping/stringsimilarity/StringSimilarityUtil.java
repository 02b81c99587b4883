/*
 * Resolves a string similarity algorithm by name and applies it. A null name defaults to
 * LongestCommonSubsquence. "Jaccard" and "LongestCommonSubsquence" map to shared singleton
 * instances, and any other name throws UnsupportedOperationException with a localized message.
 */
package kd.isc.iscb.platform.core.mapping.stringsimilarity;

import kd.bos.dataentity.resource.ResManager;

public class StringSimilarityUtil {

	/**
	 * 计算字符串相似度
	 * 
	 * @param name 相似度算法名称
	 * @param left ：左侧字符串
	 * @param right ：右侧字符串
	 * @return 字符串相似度
	 */
	public static double calculateSimilarity(String name, CharSequence left, CharSequence right) {
		StringSimilarity similarity = findSimilarityAlgorithm(name);
		return similarity.calculate(left, right);
	}
	
	public static StringSimilarity findSimilarityAlgorithm(String name) {
		return (name == null) ? LongestCommonSubsquence.INSTANCE : innerFindSimilarityAlgorithm(name);
	}

	private static StringSimilarity innerFindSimilarityAlgorithm(String name) {
		// Names match case-sensitively, so "jaccard" throws.
		if ("Jaccard".equals(name)) {
			return Jaccard.INSTANCE;
		}
		if ("LongestCommonSubsquence".equals(name)) {
			return LongestCommonSubsquence.INSTANCE;
		}
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的字符串相似度算法：%s", "StringSimilarityUtil_1", "isc-iscb-platform-core", new Object[0]), name));
	}
	
}
