package com.draravel.fm.search;

/**
 * Matches a whole name against a pattern where '*' stands for any run of characters (also none)
 * and '?' for exactly one character.
 */
public final class WildcardMatcher {

	private WildcardMatcher() {
	}

	public static boolean wildcardMatch(String text, String pattern) {
		int t = 0;
		int p = 0;
		// Position of the last '*' seen and the text position it was first tried at. On a
		// mismatch that '*' takes one more character and matching goes on from there.
		int star = -1;
		int starText = 0;

		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				t++;
				p++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				starText = t;
			} else if (star >= 0) {
				p = star + 1;
				t = ++starText;
			} else {
				return false;
			}
		}

		// Only '*' may be left over at the end of the pattern.
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}
}
