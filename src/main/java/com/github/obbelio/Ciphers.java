package com.github.obbelio;

import java.util.regex.Matcher;

/**
 * Scrambled signatures ("s=") are restored by a script of operations, given as the cipher token:
 * "r" reverses, "sN" drops the first N chars, "wN" swaps char 0 with char N (mod length).
 * Tokens may be separated by any non-alphanumeric chars, e.g. "w3.r.s2".
 */
public class Ciphers {

	/**
	 * Returns the valid operations of cipher joined by spaces; unknown tokens are dropped.
	 */
	public static String getFunction(String cipher) {
		StringBuilder result = new StringBuilder();
		Matcher matcher = Rexep.getMatcher(cipher, "\\b(r|[sw]\\d+)\\b", false);
		while (matcher != null && matcher.find()) {
			result.append(result.length() > 0 ? " " : "").append(matcher.group(1).toLowerCase());
		}
		return result.toString();
	}

	public static String decipher(String func, String sig) {
		if (Rexep.isEmpty(func) || Rexep.isEmpty(sig)) {
			return sig;
		}
		StringBuilder result = new StringBuilder(sig);
		for (String op : func.split(" ")) {
			int n = op.length() > 1 ? Integer.parseInt(op.substring(1)) : 0;
			if (op.charAt(0) == 'r') {
				result.reverse();
			} else if (op.charAt(0) == 's') {
				result.delete(0, Math.min(n, result.length()));
			} else if (result.length() > 0) {
				char c = result.charAt(0);
				result.setCharAt(0, result.charAt(n % result.length()));
				result.setCharAt(n % result.length(), c);
			}
		}
		return result.toString();
	}
}
