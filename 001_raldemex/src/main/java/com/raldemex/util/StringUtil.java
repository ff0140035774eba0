package com.raldemex.util;

import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utility methods.
 *
 */
public class StringUtil {
	private static final Logger LOGGER = Logger.getLogger(StringUtil.class);

	private static final byte [] EMPTY_BYTE_ARRAY = new byte[0];

	/** Returns the UTF-8 encoded byte array of the string, or null if it is null. */
	public static byte[] getUTF8(String msg) {
		if (msg == null) return null;
		int len = msg.length();
		if (0 == len) return EMPTY_BYTE_ARRAY;
		return msg.getBytes(StandardCharsets.UTF_8);
	}

	/** Creates a string from the byte array (as in new String(byte[]) but explicitly specifying UTF-8 character encoding. */
	public static String getString(byte[] bytes) {
	    return new String(bytes, StandardCharsets.UTF_8);
	}
	
	public static String getString(byte[] bytes, int offset, int len) {
		if (bytes==null) return null;
		if (len<=0) return "";
		return new String(bytes, offset, len, StandardCharsets.UTF_8);
	}


	private static class WhiteSpaceMatcher {
        public boolean isTokenChar(int c) {
            return Character.isSpaceChar(c) || Character.isWhitespace(c); 
        }
    }
	
	private static class CommaMatcher extends WhiteSpaceMatcher {
        @Override
        public boolean isTokenChar(int c) {
            return c == ',';
        }
    }
	
	/**
     * Tokenize a string.
     * <p>
     * Parses double-quoted strings and breaks them into one token, excluding the quotes. 
     * Automatically trims whitespace from the beginning and end of each resulting string.
     * Expands \" to ". Separator characters inside quoted sections are kept as part
     * of the token.
     * <br/>
     * If the closing " is missing from a quoted section, all characters to the end of 
     * the string will be included in the token.
     * 
     * @param input the string to tokenize
     * @param tokenCharMatcher to determine token chars, by default white space
     * @return a list of the parsed tokens (empty if input was null)
     */
	public static List<String> tokenize(String input, WhiteSpaceMatcher tokenCharMatcher) {
	    List<String> tokens = new ArrayList<String>();
        if ((input == null) || (input.length() == 0))
            return tokens;
        
        input = input.trim();

        // Keep track of the next character to parse
        int c;
        
        // Current string of characters we've got to so far
        StringBuilder current = new StringBuilder();
        
        // Whether we are currently in an open quoted section
        boolean is_in_quote = false;
                
        // the last character before c we read
        int lastChar = 0;

        // Iterate through code points, splitting at token chars outside quotes
        for (Integer codePoint : I18N.getStringCodePoints(input)) {
            c = codePoint;
            try {
                if (!tokenCharMatcher.isTokenChar(c) || is_in_quote) {
                    if (c == '"') {
                        if (lastChar == '\\') {
                            current.deleteCharAt(current.length()-1); // slash
                            current.append("\""); // next
                        } else if (is_in_quote) {
                            is_in_quote = false;
                            if (current.length() > 0) {
                                tokens.add(current.toString().trim());
                                current.setLength(0);
                            }
                        } else {
                            is_in_quote = true;
                        }
                    } else {
                        current.appendCodePoint(c);
                    }
                } else { // current is a token char and we aren't in a quote: this is a token separator
                    if (current.length() != 0) {
                        tokens.add(current.toString().trim());
                        current.setLength(0);
                    }
                }
            } finally {
                lastChar = c;
            }
        }
        
        if (current.length() > 0) {
            tokens.add(current.toString().trim());
        }
        
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("StringUtil.tokenize(): converted: ["+input+"] to: "+tokens);
        }
        
        return tokens;
    }
    
	/**
	 * Compatibility method but just calls tokenize(input, token-char-matcher) with a default
	 * token-char-matcher.
	 * @param input the string to tokenize
	 * @return a list of the parsed tokens (empty if input was null)
	 */
	public static List<String> tokenize(String input) {
	    return tokenize(input, new WhiteSpaceMatcher());
	}

	/**
	 * Compatibility method but just calls tokenize(input, token-char-matcher) with a token-char-matcher
	 * for comma-separated tokens.
	 * @param input the string to tokenize
	 * @return a list of the parsed tokens (empty if input was null)
	 */
	public static List<String> tokenizeByComma(String input) {
	    return tokenize(input, new CommaMatcher());
	}
	
	/**
	 * String comparator which guarantees natural sort.
	 * <p>
	 * Numbers will be sorted in numeric order (lowest first); non-numeric
	 * parts are compared with the default Collator.
	 * <p>
	 * Number length is limited to number of digits required
	 * to specify Long.MAX_VALUE minus one, to ensure they fit
	 * within a long.  Beyond this length they will be treated
	 * lexically.
	 * <p>
	 * Note: Equality with greater than one string will be
	 * non-transitive.
	 */
	private static class NaturalStringComparator implements Comparator<String> {

		private Collator collator = Collator.getInstance();

		@Override
		public int compare(String o1, String o2) {
			if (o1.equals(o2)) {
				return 0;
			}
			int digitLimit = String.valueOf(Long.MAX_VALUE).length() - 1;
			StringBuilder s1 = new StringBuilder();
			StringBuilder s2 = new StringBuilder();
			int pos1 = 0;
			int pos2 = 0;
			while ((pos1 < o1.length()) && (pos2 < o2.length())) {
				if (Character.isDigit(o1.charAt(pos1)) || Character.isDigit(o2.charAt(pos2))) {
					// Read numbers
					while ((pos1 < o1.length()) && Character.isDigit(o1.charAt(pos1)) && (s1.length() < digitLimit)) {
						s1.append(o1.charAt(pos1++));
					}
					while ((pos2 < o2.length()) && Character.isDigit(o2.charAt(pos2)) && (s2.length() < digitLimit)) {
						s2.append(o2.charAt(pos2++));
					}
					if ((s1.length() > 0) && (s2.length() > 0)) {
						Long result = Long.parseLong(s1.toString()) - Long.parseLong(s2.toString());
						if (result > 0) {
							return 1;
						} else if (result < 0) {
							return -1;
						} else {
							// Numeric part is the same, compare lexically
							// Bigger string wins, if only due to leading zeroes
							if (s1.toString().equals(s2.toString())) {
								// Equal and continue
							} else {
								return s1.length() - s2.length();
							}
						}
					} else {
						if (s1.length() > 0) {
							return 1;
						} else if (s2.length() > 0) {
							return -1;
						}
					}
				} else {
					// Read non numeric parts
					while ((pos1 < o1.length()) && !Character.isDigit(o1.charAt(pos1))
							&& (pos2 < o2.length()) && !Character.isDigit(o2.charAt(pos2))) {
						s1.append(o1.charAt(pos1++));
						s2.append(o2.charAt(pos2++));
					}
					// Compare them
					int result = collator.compare(s1.toString(),s2.toString());
					if (result != 0) {
						return result;
					}
				}
				// Clear, ready for next loop
				s1.setLength(0);
				s2.setLength(0);
			}
			return o1.length() - o2.length();
		}
	}
	
	
	/**
	 * @return natural string comparator
	 * <p>
	 * Numbers will be sorted in numeric order (lowest first); non-numeric
	 * parts are compared with the default Collator.
	 * <p>
	 * Note: Equality with greater than one string will be
	 * non-transitive.
	 */
	public static Comparator<String> getNaturalStringComparator() {
		return NATURAL_STRING_COMPARATOR;
	}
	
	/** Classwide instance of NaturalStringComparator. */
	private static final NaturalStringComparator NATURAL_STRING_COMPARATOR = new NaturalStringComparator();

	/** True if the string is null or of length zero. */
	public static boolean isEmptyString(String str) {
		return ((str == null) || (str.length() == 0));
	}

	/** Returns "" if string is null, otherwise return string. */
	public static String makeNonNullString(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}
	/**
	 * A more convenient version of Spring StringUtils.hasText.
	 * @return true if not null and length of trimmed string > 0
	 */
	public static boolean hasText(String str) {
		if (str == null) {
			return false;
		}
		return (str.trim().length() > 0);
	}
	
	/** A version of String.trim() which is OK if str is null (by returning ""). */
	public static String safeTrim(String str) {
		if (str == null) {
			return "";
		}
		return str.trim();
	}
	
	/** Returns resultIfNull if string is null, otherwise return string. */
	public static String makeNonNullString(String str, String resultIfNull) {
		if (str == null) {
			return resultIfNull;
		}
		return str;
	}

	/**
	 * Joins toString of passed items separated by delimiterString.
	 */
	public static String joinStrings(String delimiterString, Object... items) {
		return joinImpl(false, delimiterString, items);
	}
	
	/**
	 * Joins toString of passed items separated by delimiterString. Skips null items and items
	 * whose string form is empty or only whitespace.
	 */
	public static String joinNonEmptyStrings(String delimiterString, Object... items) {
		return joinImpl(true, delimiterString, items);
	}

	public static String joinImpl(boolean ignoreEmpty, String delimiterString, Object... items) {
		if (items.length==0) {
			return "";
		}

		StringBuilder result = new StringBuilder(items.length * (makeNonNullString(String.valueOf(items[0])).length() + 10));

		boolean delim = false;

		for (int i = 0; i < items.length; i++) {
			if (ignoreEmpty && ((items[i] == null) || !hasText(String.valueOf(items[i])))) {
				continue;
			}

			if (delim) {
				result.append(delimiterString);
			} else {
				delim = true;
			}
			result.append(items[i]);
		}
		return result.toString();
	}

	/**
	 * A null safe String equals method.
	 */
	public static boolean equals(String s1, String s2) {
		if (s1 == null) return s2 == null; // if s1 is null then if s2 is null then -> true otherwise -> false
		return s1.equals(s2); // if s1 is not null, s2 can be or not be null. At worst return false
	}

	/**
	 * Format using a local-neutral locale.
	 * 
	 * @see String#format(String, Object...)
	 * @param format the format string
	 * @param args the arguments.
	 * @return the formatted string.
	 */
	public static String formatLocaleNeutral(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	/**
	 * Interprets a string to matching to a set of true-like strings (case
	 * ignored): <br/>
	 * true <br/>
	 * t <br/>
	 * yes <br/>
	 * y <br/>
	 * 1 <br/>
	 * 
	 * @param s the string to interpret.
	 * @return true or false.
	 */
	public static boolean parseToBool(String s) {
		if ((s == null) || (s.length() == 0)) {
			return false;
		}
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("yes")
				|| s.equalsIgnoreCase("y") || s.equalsIgnoreCase("1")) {
			return true;
		}
		return false;
	}

    /**
     * Checks for existence of special characters in the String argument
     * 
     * @return true if the String contains any Special characters else return false. 
     */
    public static boolean containsSpecialChar(String inputName){
        String specialCharacters = "[^a-zA-Z0-9_$]";

        Pattern p = Pattern.compile(specialCharacters);
        
        if (p.matcher(inputName).find()) {
            return true;
        }
        
        return false;
    }

	/**
	 * Executes a regular expression and returns the matched value.
	 *
	 * @param p regular expression pattern to execute
	 * @param str String to execute the pattern against
	 * @return group 1 of the first match if the pattern has capturing groups, otherwise the
	 *         whole match; null if str is null or there is no match
	 */
	public static String regexTryFind(Pattern p, String str) {
		if (str == null) return null;
		Matcher m = p.matcher(str);
		
		if (m.find()) {
			if (m.groupCount() == 0) {
				return m.group(0);
			} else {
				return m.group(1);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 
	 * @param input the string to check.
	 * @return null if the String is empty, otherwise the input
	 */
	public static String emptyToNull(String input) {
		if (input != null && input.isEmpty()) {
			return null;
		}
		return input;
	}
}
