package com.raldemex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A class containing internationalisation and UTF-8 helper methods.
 * 
 */
public class I18N {
	private static final Logger logger = Logger.getLogger(I18N.class);

	protected static HashMap<String, ResourceBundle> bundles = new HashMap<String, ResourceBundle>();

	private static final String CHARSET_NAME_UTF8 = "UTF-8";
    private static final String CHARSET_NAME_LATIN1 = "ISO-8859-1";
    
    /** 
     * Returns the name of the Latin-1 charset used for properties files.
     * <p>
     * Latin-1 should be reserved for legacy use-cases only. Use UTF-8 where possible.
	 * @return the characterset name
     */
    public static String getPropertiesCharsetName() {

    	return CHARSET_NAME_LATIN1;
    }
    public static String getCharsetName() {
		return CHARSET_NAME_UTF8;
	}
    
	/**
	 * Retrieve a UTF-8 character set instance.
	 * 
	 * @return the utf-8 charset
	 */
	public static Charset getCharset() {
		if(charset == null) charset = Charset.forName(CHARSET_NAME_UTF8);
		return charset;
	}
	private static Charset charset = null;
	
	/**
	 * Retrieve a Latin 1 character set instance.
	 * 
	 * @return the latin1 charset
	 */
	public static Charset getLatinCharset() {
		if(latincharset == null) latincharset = Charset.forName(CHARSET_NAME_LATIN1);
		return latincharset;
	}
	private static Charset latincharset = null;

	
	/**
	 * Create a reader for an input stream, with UTF-8 decoding if enabled,
	 * otherwise using the platform default charset.
	 * 
	 * @param is the stream to read in
	 * @param utf8 if true then will attempt to read UTF-8 format with BOM if present
	 * @return a reader for use in reading the stream
	 */
	public static Reader createReader(InputStream is, boolean utf8) {
		if (utf8)
		{
			return new UnicodeReader(is, getCharset());
		}
		else
			return new UnicodeReader(is, Charset.defaultCharset());
	}

	/**
	 * Creates a file reader for a given file, with UTF-8 decoding if enabled,
	 * otherwise using the platform default charset.
	 * 
	 * @param file the file to create a reader for
	 * @param utf8 if true then will attempt to read UTF-8 format with BOM if present
	 * @return a reader for use in reading the file
	 * @throws FileNotFoundException if the file does not exist
	 */
	public static Reader createReader(File file, boolean utf8) throws FileNotFoundException {
		return createReader(new FileInputStream(file), utf8);
	}
	
	/**
	 * Creates a file reader for a given file, using the specified encoding.
	 * 
	 * @param file the file to create a reader for
	 * @throws FileNotFoundException if the file does not exist
	 * @param encoding the encoding to use
	 * @return a reader for use in reading the file encoded in the specified encoding
	 */
	public static Reader createReader(File file, String encoding) throws FileNotFoundException {
		return new UnicodeReader(new FileInputStream(file), Charset.forName(encoding));
	}

	
	/**
	 * Reads the contents of the specified file into a StringBuilder.
	 * 
	 * @param file the file to read into a StringBuilder
	 * @param utf8 if true then the file is read as UTF-8, otherwise with the platform default charset
	 * @return a StringBuilder which contains the file contents
	 * @throws IOException on exception
	 */
	public static StringBuilder readFileAsString(File file, boolean utf8) throws IOException {
		try (BufferedReader b = new BufferedReader(createReader(file, utf8))) {
			return readFileAsString(b);
		}
	}
	
	
	/**
	 * Reads the contents of the specified reader into a StringBuilder, then closes the reader.
	 * 
	 * @param reader the reader to read all characters from
	 * @return a StringBuilder which contains all characters read
	 * @throws IOException on exception
	 */
	public static StringBuilder readFileAsString(Reader reader) throws IOException {
		StringBuilder string = new StringBuilder(1024);
		try {
			char[] buffer = new char[512];
			int numRead = 0;
			while ((numRead = reader.read(buffer)) != -1) {
				string.append(buffer,0,numRead);
				buffer = new char[512];
			}
		} finally {
			reader.close();
		}
		return string;
	}

	/**
	 * Returns a writer for a stream, with optional UTF-8 encoding.
	 * <p>
	 * In UTF-8 mode a Unicode BOM is written first if permitted.
	 * 
	 * @param os the stream to write to
	 * @param utf8 if true then will write UTF-8 format, otherwise the given charset is used
	 * @param allowBOMInsertion if true then a BOM is written in UTF-8 mode
	 * @param charset the charset used when not in UTF-8 mode
	 * @return a writer for the stream
	 * 
	 */
	protected static Writer createWriter(OutputStream os, boolean utf8, boolean allowBOMInsertion, Charset charset) {
		if (utf8)
		{
			Writer writer = new OutputStreamWriter(os, getCharset());
			try {
				if(allowBOMInsertion) writer.append(UNICODE_BOM_CHAR);
			} catch (IOException e) {
				throw new RuntimeException("Failed to write to output stream: " + e.getMessage(), e);
			}
			return writer;
		}
		else
			return new OutputStreamWriter(os, charset);
	}

	/**
	 * Returns a writer for a stream, with optional UTF-8 encoding.
	 * <p>
	 * In UTF-8 mode a Unicode BOM is written first.
	 * 
	 * @param os the stream to write to
	 * @param utf8 if true then will write UTF-8 format including BOM, otherwise the platform default charset is used
	 * @return a writer for the stream
	 * 
	 */
	public static Writer createWriter(OutputStream os, boolean utf8) {
		return createWriter(os, utf8, true, Charset.defaultCharset());
	}
	
	/**
	 * Get a file writer with optional UTF-8 encoding.
	 * 
	 * @param file the file to write to
	 * @param utf8 if true then will write UTF-8 format including BOM if required, otherwise the platform default charset is used
	 * @return a file writer for use in storing to a file
	 * 
	 * @param append if appending to an existing file don't write a BOM
	 * @throws FileNotFoundException when the file cannot be opened for writing.
	 */
	public static Writer createWriter(File file, boolean utf8, boolean append) throws FileNotFoundException {
	    boolean fileAlreadyExists = file.exists();
		return createWriter(new FileOutputStream(file, append), utf8, !append || !fileAlreadyExists, Charset.defaultCharset());
	}

	/**
	 * Create a file writer for use in writing text, with optional UTF-8 encoding.
	 * <p>
	 * In UTF-8 mode a Unicode BOM is written first.
	 * 
	 * @param file the file to write to
	 * @param utf8 if true then will write UTF-8 format including BOM, otherwise the platform default charset is used
	 * @return a file writer for use in storing to a file
	 * @throws FileNotFoundException when the file cannot be opened for writing.
	 * 
	 */
	public static Writer createWriter(File file, boolean utf8) throws FileNotFoundException {
		return createWriter(new FileOutputStream(file, false), utf8);
	}
	
	/**
	 * Create a file writer for use in writing text, with optional UTF-8 encoding.
	 * <p>
	 * In UTF-8 mode a Unicode BOM is written first.
	 * 
	 * @param file the file to write to
	 * @param utf8 if true then will write UTF-8 format, otherwise charset specified is used
	 * @return a file writer for use in storing to a file
	 * @param charset the charset used when not in UTF-8 mode
	 * @throws FileNotFoundException when the file cannot be opened for writing.
	 * 
	 */
	public static Writer createWriter(File file, boolean utf8, Charset charset) throws FileNotFoundException {
		return createWriter(new FileOutputStream(file, false), utf8, true, charset);
	}

	/**
	 * Convert a string into a UTF-8 byte-array.
	 * 
	 * @param string The string to convert
	 * @return the byte array in UTF-8
	 */
	public static byte[] stringToOctetSeq(String string) {
		try
		{
			return string.getBytes(CHARSET_NAME_UTF8);
		} catch (UnsupportedEncodingException e)
		{
			assert false;
			return null;
		}
	}

	/**
	 * Convert a UTF-8 byte-array into a String.
	 * 
	 * @param bytes The octet sequence to decode
	 * @return The String or null if there is an error
	 */
	public static String octetSeqToString(byte[] bytes) {
		try
		{
			return new String(bytes, CHARSET_NAME_UTF8);
		} catch (UnsupportedEncodingException e)
		{
			// this should never happen
			assert false;
			return null;
		}
	}

	/**
	 * Helper function to simplify getting strings out of a resourceBundle with a default value
	 * <p>
	 * The default value is returned if the bundle is null, the key is missing or the value is not a string
	 * 
	 * @param bundle - the bundle containing strings from .properties files
	 * @param key - uniquely specifies the string
	 * @param defaultValue is the default value to return if the string cannot be retrieved
	 * @return the string in the bundle which was stored under that key
	 */
	public static String getString(ResourceBundle bundle, String key, String defaultValue)
	{
		String result = defaultValue;
		try {
			result = bundle.getString(key);
		} catch (MissingResourceException e) {
		} catch (NullPointerException e) {
		} catch (ClassCastException e) {}
		
		return result;			
	}

	/**
	 * Helper function to simplify getting strings out of a resourceBundle with a default value
	 * <p>
	 * The default value is returned if the bundle cannot be loaded, the key is missing or the value is not a string
	 * 
	 * @param bundleName - the bundle containing strings from .properties files
	 * @param key - uniquely specifies the string
	 * @param defaultValue is the default value to return if the string cannot be retrieved
	 * @return the string in the bundle which was stored under that key
	 */
	public static String getString(String bundleName, String key, String defaultValue)
	{
		return getString(getBundle(bundleName), key, defaultValue);
	}

	public static ResourceBundle getBundle(String bundleName) {
		return I18N.getBundle(bundleName, null);
	}

	public static synchronized ResourceBundle getBundle(String bundleName, ClassLoader classLoader) {
		ResourceBundle bundle = null;
		if ((bundle = bundles.get(bundleName)) == null) {
			try {
				if (classLoader == null) {
					bundle = ResourceBundle.getBundle(bundleName);
				} else {
					bundle = ResourceBundle.getBundle(bundleName,
											Locale.getDefault(), classLoader);
				}
				bundles.put(bundleName, bundle);
			} catch (MissingResourceException e) {
			} catch (NullPointerException e2) {
			}
		}
		return bundle;
	}

	/**
	 * Iterates over all of the code points in a string, including surrogate pairs.
	 * <p>
	 * In Java, characters outside of the Basic Multilingual Plane (BMP) are 
	 * encoded in strings as two "surrogate" characters. Tasks such as checking
	 * whether a string contains a non-ASCII character need to check the full code
	 * points.
	 * @param s The string to return code points from.
	 * @return An iterator over the code points in the string.
	 */
	public static Iterable<Integer> getStringCodePoints(final String s) {
		return new Iterable<Integer>() {
			@Override
			public Iterator<Integer> iterator() {
				return new Iterator<Integer>() {
					int nextIndex=0;
					@Override
					public boolean hasNext() {
						return nextIndex<s.length();
					}

					@Override
					public Integer next() {
						int result = s.codePointAt(nextIndex);
						nextIndex += Character.charCount(result);
						return result;
					}

					@Override
					public void remove() { // Optional operation, unimplemented
						throw new UnsupportedOperationException();						
					}
				};
			}
		};
	}

    /**
     * The Unicode Byte Order Mark character is inserted into UTF-8 encoded strings in some cases  
      * so that text editors can decide how to interpret them.
     * Normal users should not need to be aware of it 
     */
    public static final char UNICODE_BOM_CHAR = '\ufeff';
    
    // Shared number/date formats, always accessed while synchronized on the instance.
    // They should never be returned directly to callers; the public methods hand out clones
    private static final NumberFormat integerNumberFormat = NumberFormat.getIntegerInstance();
    private static final NumberFormat floatNumberFormat = NumberFormat.getNumberInstance();
    private static final NumberFormat doubleNumberFormat;
    static {
    	floatNumberFormat.setMinimumFractionDigits(1); // We always want to print something that looks like a float rather than an integer
    	floatNumberFormat.setMaximumFractionDigits(6);
    	doubleNumberFormat = NumberFormat.getNumberInstance();
    	doubleNumberFormat.setMinimumFractionDigits(1); // We always want to print something that looks like a float rather than an integer
    	doubleNumberFormat.setMaximumFractionDigits(17); // allow enough to represent all double precisions though
    }
    
    private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); // e.g. "2003-07-02 00:59:27.004" - not really ISO since we drop off the timezone
	
	@Deprecated
	public static NumberFormat getIntegerNumberFormat() {
		synchronized(integerNumberFormat) {
			return (NumberFormat)integerNumberFormat.clone();
		}
	}
	
	@Deprecated
	public static NumberFormat getFloatNumberFormat() {
		synchronized(floatNumberFormat) {
			return (NumberFormat)floatNumberFormat.clone();
		}		
	}
	
	/**
	 * Parses the given string into an integer number according to the appropriate locale. 
	 * Throws an exception if the entire string cannot be parsed.
	 * @param value The string to parse as a number
	 * @return a number (a Long, or a Double if out of range).
	 * @throws NumberFormatException if it is not possible to parse the string into a valid number.
	 */
	public static Number parseLocalisedInteger(String value) throws NumberFormatException {
		return parseLocalisedNumber(value, true, false);
	}

	/**
	 * Parses the given string into a number (a Long or Double) according to the appropriate locale. 
	 * Throws an exception if the entire string cannot be parsed.
	 * @param value The string to parse as a number
	 * @param allowIEEESpecials if true, allow "Infinity", "-Infinity" and "NaN"
	 * @return a number (a Long or Double).
	 * @throws NumberFormatException if it is not possible to parse the string into a valid number.
	 */
	public static Number parseLocalisedNumber(String value, boolean allowIEEESpecials) throws NumberFormatException {
		return parseLocalisedNumber(value, false, allowIEEESpecials);
	}
	
	/**
	 * Parses the given string into a number (a Long or Double) according to the appropriate locale. 
	 * Throws an exception if the entire string cannot be parsed.
	 * @param value The string to parse as a number
	 * @param integerOnly if true, do not permit a decimal point
	 * @param allowIEEESpecials if true, allow "Infinity", "-Infinity" and "NaN"
	 * @return a number (a Long or Double).
	 * @throws NumberFormatException if it is not possible to parse the string into a valid number of type that is being parsed
	 */
	private static Number parseLocalisedNumber(String value, boolean integerOnly, boolean allowIEEESpecials) throws NumberFormatException {
		if(value==null) throw new NumberFormatException("Cannot parse a number from a null value");
		if(value.length()==0) throw new NumberFormatException("Cannot parse a number from an empty string");
		if(allowIEEESpecials) {
			String lowervalue = value.toLowerCase(Locale.ROOT);
			if(lowervalue.equals("nan")) return Double.NaN;
			if(lowervalue.equals("infinity") || lowervalue.equals("+infinity")) return Double.POSITIVE_INFINITY;
			if(lowervalue.equals("-infinity")) return Double.NEGATIVE_INFINITY;
		}
		ParsePosition pos = new ParsePosition(0);
		Number result;
		if(integerOnly) {
			synchronized(integerNumberFormat) {
				result = integerNumberFormat.parse(value, pos);
			}
		} else {
			synchronized(doubleNumberFormat) {
				result = doubleNumberFormat.parse(value, pos);
				if(!allowIEEESpecials && (result instanceof Double) && (!Double.isFinite((Double)result))) throw new NumberFormatException("Special floating point value \"" + value + "\" is not permitted here");
			}
		}
		if (pos.getErrorIndex() > -1) {
			logger.debug("I18N.parseNumber(): Invalid character encountered at position "
							+ pos.getErrorIndex() + " while parsing \"" + value + "\"");
			throw new NumberFormatException("Invalid character \""
					+ value.charAt(pos.getErrorIndex())
					+ "\" encountered at position " + pos.getErrorIndex()
					+ " while parsing \"" + value + "\"");
		}
		if (pos.getIndex() < value.length()) {
			logger.debug("I18N.parseNumber(): Could not parse the whole of the number string \"" + value + "\"");
			if(pos.getIndex()>=0) {
				throw new NumberFormatException("Invalid character \""
					+ value.charAt(pos.getIndex())
					+ "\" encountered at position " + pos.getIndex()
					+ " while parsing \"" + value + "\"");
			} else {
				throw new NumberFormatException("Invalid character encountered at position " + pos.getIndex() + " while parsing \"" + value + "\"");
			}
		}

		return result;
	}

	/**
	 * Parses the given string into a number (a Long or Double)
	 * according to the appropriate locale. 
	 * @param value The string to parse as a number
	 * @param integerOnly If true, treat the string as representing an integer, i.e. do not accept fractional parts
	 * @param allowIEEESpecials If true, allow "NaN", "Infinity" and "-Infinity"
	 * @param defaultValue The value to return if it is not valid
	 * @return a number (a Long or Double), or the default value.
	 */
	public static Number tryParseNumber(String value, boolean integerOnly, boolean allowIEEESpecials, Number defaultValue) {
		try {
			return parseLocalisedNumber(value, integerOnly, allowIEEESpecials);
		} catch (NumberFormatException e) {}
		return defaultValue;
	}

	/**
	 * Format a long into a string according to the user's current locale.
	 * @param value
	 * @return A formatted representation of the number
	 */
	public static String formatNumber(long value) {
		synchronized(integerNumberFormat) {
			return integerNumberFormat.format(value);
		}
	}
	
	/**
	 * Format a double into a string according to the user's current locale.
	 * Infinities and NaN are formatted as "Infinity", "-Infinity" and "NaN".
	 * @param value
	 * @return A formatted representation of the number
	 */
	public static String formatNumber(double value) {
		if(Double.isInfinite(value)) return (value > 0 ? "Infinity" : "-Infinity");
		if(Double.isNaN(value)) return "NaN";
		synchronized(doubleNumberFormat) {
			// Will produce something like 1,200.0 for a value of 1200
			return doubleNumberFormat.format(value);
		}
	}
	
	/** 
	 * Format a number into a string according to the user's current locale.
	 * Integer, Long, Short and Byte are formatted as integers, anything else as a double.
	 * @param value
	 * @return A formatted representation of the number
	 */ 
	public static String formatNumber(Number value) {
		if(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return formatNumber(value.longValue());
		} else {
			return formatNumber(value.doubleValue());
		}
	}
	
	/**
	 * Determines whether a string is valid to parse as an integer, according to the
	 * current locale, with no remaining text or other data afterwards.
	 * @param value A string to test.
	 * @return True if the string can be interpreted as an integer.
	 */
	public static boolean isValidIntegerLiteral(String value) {
		if(value==null) return false;
		try {
			parseLocalisedNumber(value, true, false);		
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Determines whether a string is valid to parse as a float, according to the
	 * current locale, with no remaining text or other data afterwards.
	 * <p>
	 * If ieeeSpecials are allowed, the special values "Infinity", "+Infinity", 
	 * "-Infinity" and "NaN" (not a number) are accepted, ignoring case.
	 * @param value A string to test.
	 * @param allowIEEESpecials True if special IEEE floating point numbers are allowed.
	 * @return True if the string can be interpreted according to the rules above.
	 */
	public static boolean isValidFloatLiteral(String value, boolean allowIEEESpecials) {
		if(value==null) return false;
		try {
			parseLocalisedNumber(value, false, allowIEEESpecials);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Format a date as "yyyy-MM-dd HH:mm:ss.SSS".
	 * @param d The date to format
	 * @return the formatted date
	 */
	public static String formatDateUsingISO(Date d) {
		synchronized(ISO_DATE_FORMAT) {
			return ISO_DATE_FORMAT.format(d); // e.g. "2003-07-02 00:59:27.004" - not really ISO since we drop off the timezone
		}
	}

}
