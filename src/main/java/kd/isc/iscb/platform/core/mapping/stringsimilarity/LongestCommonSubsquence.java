/*
 * Singleton similarity score based on the length of the longest common subsequence, computed with
 * two rolling rows.
 */
package kd.isc.iscb.platform.core.mapping.stringsimilarity;

/**
 * 最长公共子序列相似度：2 * LCS长度 / (左侧长度 + 右侧长度)
 */
public class LongestCommonSubsquence implements StringSimilarity {

	public static final LongestCommonSubsquence INSTANCE = new LongestCommonSubsquence();

	private LongestCommonSubsquence() {
	}

	@Override
	public double calculate(CharSequence left, CharSequence right) {
		int m = left == null ? 0 : left.length();
		int n = right == null ? 0 : right.length();
		if (m + n == 0) {
			return 1;
		}
		if (m == 0 || n == 0) {
			// An empty side scores 0.
			return 0;
		}
		int[] prior = new int[n + 1];
		int[] current = new int[n + 1];
		for (int i = 1; i <= m; i++) {
			for (int j = 1; j <= n; j++) {
				if (left.charAt(i - 1) == right.charAt(j - 1)) {
					current[j] = prior[j - 1] + 1;
				} else {
					// current[j-1] already holds this row's value and prior holds the previous
					// row; column 0 stays 0 in both arrays.
					current[j] = Math.max(prior[j], current[j - 1]);
				}
			}
			int[] t = prior;
			prior = current;
			current = t;
		}
		// After the final swap, prior holds the last row. Example: "abc" and "ac" have an LCS of
		// 2, so 2·2/5 = 0.8.
		return 2.0 * prior[n] / (m + n);
	}
}
