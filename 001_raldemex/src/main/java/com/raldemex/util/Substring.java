package com.raldemex.util;

/**
 * Represents a segment of an array of characters, allowing substrings to be selected
 * without copying the underlying characters.
 */
public final class Substring implements CharSequence {
	private char[] chars;
	private int start = 0;
	private int number = 0;

	/**
	 * Constructs a new substring representing the full contents of the specified string.
	 * @param src the string to substring from.
	 */
	public Substring(String src) {
		this.chars = src.toCharArray();
		this.start = 0;
		this.number = this.chars.length;
	}

	/**
	 * Constructs a new substring from the specified sequence of characters.
	 * @param src
	 * 			The character array providing the character contents of the character sequence.
	 * @param from
	 *			The offset of the first character.
	 * @param l
	 *			The number of characters.
	 */
	public Substring(char[] src, int from, int l) {
		this.chars = src;
		this.start = from;
		this.number = l;
	}

	/**
	 * Obtains a substring of the current substring.
	 * @param from
	 *			The offset of the first character.
	 * @return
	 *			A substring based on the parent substring from the specified offset to the end of the parent substring.
	 */
	public Substring substring(int from) {
		return new Substring(this.chars, this.start + from, this.number - from);
	}

	/**
	 * Obtains a substring of the current substring.
	 * @param from
	 *			The offset of the first character.
	 * @param to
	 *			The offset just beyond the last character.
	 * @return
	 *			A substring based on the parent substring from the specified offset up to the specified end offset.
	 */
	public Substring substring(int from, int to) {
		return new Substring(this.chars, this.start + from, to - from);
	}

	/**
	 * Returns the substring as a string.
	 * @return 
	 *			The substring as a string.
	 */
	@Override
	public String toString() {
		return new String(this.chars, this.start, this.number);
	}

	/**
	 * Returns the hashcode of the substring.
	 * @return 
	 *			The hashcode of the substring.
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Implements equality of this substring with the character contents of another object.
	 * @return 
	 *			true, if the other object is a Substring or String of equivalent characters.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o instanceof Substring) return equals((Substring)o);
		if (o instanceof String) return equals((String)o);
		return false;
	}

	/**
	 * Implements equality of this substring with a given string.
	 * @return 
	 *			true, if the string is of equivalent characters.
	 */
	public boolean equals(String s) {
		if (this.number != s.length()) return false;
		for (int i=0; i<this.number; i++) if (s.charAt(i)!=this.chars[this.start+i]) return false;
		return true;
	}

	/**
	 * Implements equality of this substring with a given substring.
	 * @return 
	 *			true, if the string is of equivalent characters.
	 */
	public boolean equals(Substring s) {
		if (this.number != s.length()) return false;
		for (int i=0; i<this.number; i++) if (s.charAt(i)!=this.chars[this.start+i]) return false;
		return true;
	}

	/**
	 * Implements case insensitive equality of this substring with a given character sequence.
	 * @return 
	 *			true, if the string is of equivalent characters.
	 */
	public boolean equalsIgnoreCase(CharSequence s) {
		if (this.number != s.length()) return false;
		for (int i=0; i<this.number; i++) 
		{
			char a = s.charAt(i);
			char b = this.chars[this.start+i];

			// for most languages a single case mapping suffices, but some (like Georgian) have
			// case mappings which the toLowerCase mapping wouldn't catch, so always do both.
			if(a != b && 
				Character.toLowerCase(a)!=Character.toLowerCase(b) &&
				Character.toUpperCase(a)!=Character.toUpperCase(b)) return false;
		}
		return true;
	}

	/**
	 * Obtains the i'th character of the substring.
	 * @param index
	 *			The offset of the character, relative to the start of this substring.
	 * @return 
	 *			The chacter at the specified index.
	 */
	@Override
	public char charAt(int index) {
		return this.chars[this.start+index];
	}

	/**
	 * Obtains the length of the substring.
	 * @return 
	 *			The length of the substring.
	 */
	@Override
	public int length() {
		return this.number;
	}

	/**
	 * Obtains a substring of the this substring.
	 * @param start 
	 *			Start offset of the character.
	 * @param end 
	 *			End offset of the character.
	 * @return 
	 *			A substring of this substring.
	 */
	@Override
	public CharSequence subSequence(int start, int end) {
		return this.substring(start, end);
	}

	/**
	 * Constructs a new substring representing the current substring without any leading/trailing
	 * whitespace characters.
	 * @return A trimmed substring.
	 */
	public Substring trim() {
		int thisstart = this.start;
		int end = this.start + this.number -1;
		while ((thisstart<=end) && Character.isWhitespace(this.chars[thisstart])) ++thisstart;
		while ((thisstart<=end) && Character.isWhitespace(this.chars[end])) --end;
		return new Substring(this.chars, thisstart, 1+end-thisstart);
	}

	/**
	 * Determines if a character sequence is a suffix of this substring.
	 * @param suffix A potential suffix.
	 * @return true, if this substring ends with the specified suffix.
	 */
	public boolean endsWith(CharSequence suffix) {
		if (this.number < suffix.length()) return false;
		final int end = this.start + this.number - suffix.length();
		for (int i=0; i<suffix.length(); i++) {
			if (suffix.charAt(i)!=this.chars[end+i])
				return false;
		}
		return true;
	}

	/**
	 * Determines if a character sequence is a prefix of this substring.
	 * @param prefix A potential prefix.
	 * @return true, if this substring starts with the specified prefix.
	 */
	public boolean startsWith(CharSequence prefix) {
		if (this.number < prefix.length()) return false;
		for (int i=0; i<prefix.length(); i++) {
			if (prefix.charAt(i)!=this.chars[this.start+i])
				return false;
		}
		return true;
	}

	/**
	 * Performs string like indexOf on the substring.
	 * @param c The character to lookup.
	 * @return 
	 *			The offset from the substring start of the first occurence of the character, 
	 *			or -1, if not found.
	 */
	public int indexOf(char c) {
		final int end = this.start + this.number;
		for (int s = this.start; s<end; ++s) {
			if (this.chars[s]==c) return s-start;
		}
		return -1;
	}

	/**
	 * Performs string like indexOf on the substring.
	 * @param c The characters to lookup.
	 * @return 
	 *			The offset from the substring start of the first occurence of the character sequence, 
	 *			or -1, if not found.
	 */
	public int indexOf(CharSequence c) {
		final int end = this.start + this.number;
		for (int s = this.start; s<end; ++s) {
			int i = 0;
			while ((i<c.length()) && ((s+i)<end) && (this.chars[s+i]==c.charAt(i))) ++i;
			if (i==c.length()) return s-start;
		}
		return -1;
	}
}
