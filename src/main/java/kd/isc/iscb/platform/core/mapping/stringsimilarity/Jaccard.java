/*
 * Singleton similarity score computed on the sets of distinct characters of two strings.
 */
package kd.isc.iscb.platform.core.mapping.stringsimilarity;

import java.util.HashSet;
import java.util.Set;

/**
 * Jaccard 相似度：两个字符串的字符集合交集大小 / 并集大小
 */
public class Jaccard implements StringSimilarity {

	public static final Jaccard INSTANCE = new Jaccard();

	private Jaccard() {
	}

	@Override
	public double calculate(CharSequence left, CharSequence right) {
		Set<Character> a = toSet(left);
		Set<Character> b = toSet(right);
		if (a.isEmpty() && b.isEmpty()) {
			// Two empty or null inputs count as identical.
			return 1;
		}
		Set<Character> union = new HashSet<Character>(a);
		union.addAll(b);
		// The union is built before retainAll turns a into the intersection. Example: "ab" and
		// "bc" give {b} over {a,b,c}, so 1/3.
		a.retainAll(b);
		return (double) a.size() / union.size();
	}

	private static Set<Character> toSet(CharSequence s) {
		Set<Character> set = new HashSet<Character>();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				set.add(s.charAt(i));
			}
		}
		return set;
	}
}
