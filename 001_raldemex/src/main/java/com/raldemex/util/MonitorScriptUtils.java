package com.raldemex.util;

import java.text.ParseException;

/**
 * Helpers for the string literals of event strings: double-quoted text in which
 * backslash, double quote, newline, carriage return and tab are escaped with a
 * backslash.
 */
public class MonitorScriptUtils {

	MonitorScriptUtils() {} // static helpers only

	/**
	 * Appends the given text to the builder with its special characters escaped;
	 * the surrounding quotes are not added.
	 */
	public static void buildEscapedString(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		}
	}

	/**
	 * Reverses {@link #buildEscapedString(StringBuilder, String)}.
	 * 
	 * @param s the escaped text, without its surrounding quotes
	 * @return the unescaped text
	 * @throws ParseException on an unknown escape or a trailing backslash
	 */
	public static String getUnescapedString(Substring s) throws ParseException {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (++i == s.length()) throw new ParseException("Unterminated escape sequence at end of string \"" + s + "\"", i);
			c = s.charAt(i);
			switch (c) {
			case '\\': case '"': sb.append(c); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			default: throw new ParseException("Invalid escape sequence \\" + c + " in string \"" + s + "\"", i);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the quoted string token at the start of the given text (which starts
	 * with a double quote), including both quotes; the whole text if the closing
	 * quote is missing.
	 */
	public static Substring getNextStringTokenFrom(Substring s) {
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') i++;
			else if (c == '"') return s.substring(0, i + 1);
		}
		return s;
	}
}
