package com.raldemex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for defining variable names and values and then expanding variable
 * placeholders in a string, or going backwards and replacing actual values in a
 * string with the placeholder. All variable names must be non-null, non-empty
 * and not contain any of the '$', '{' or '}' characters.
 * <p>
 * Substitutions use the syntax ${variableName}; an alias may be used in place
 * of the variable name it refers to.
 * <p>
 * Typically you can create a small helper class that extends this class and
 * implements the lookupVariable method; this is obviously appropriate if the
 * variables you are defining already have a definition elsewhere or are stored 
 * in a Map. Of course you can then call addVariable() and addAlias() on the
 * instance of this class.
 * <p>
 * You can also control which directories the variables are substituted for by
 * checking their order in the list returned by getVariables() - this is
 * particularly applicable if some of the directories are subdirectories of
 * others.
 */
public class StringSubstitutionManager {

	protected final List<String> variableNames = new ArrayList<String>();
	protected final Map<String, String> aliases = new HashMap<String, String>();
	protected final Map<String, String> staticVariableValues = new HashMap<String, String>();

	protected static final Resources resources = Resources.getCommonResources();

	/**
	 * Add a variable.
	 * 
	 * @param variableName
	 *            the variable name
	 * @throws IllegalArgumentException
	 *             if the specified variable name contains a '$' or '{' or '}'
	 *             character, or is empty
	 */
	public void addVariable(String variableName) {
		if (variableName == null || variableName.length() == 0
				|| variableName.contains("$") || variableName.contains("}")
				|| variableName.contains("{"))
			throw new IllegalArgumentException(
					"Illegal substitution variable name: \"" + variableName
							+ "\"");
		variableNames.add(variableName);
	}

	/**
	 * Add one or more variables.
	 * 
	 * @param variableNames
	 *            the variable names
	 * @throws IllegalArgumentException
	 *             if one or more of the defined variables contains a '$' or '{'
	 *             or '}' character, or is empty
	 */
	public void addVariables(String... variableNames) {
		for (String s : variableNames) {
			addVariable(s);
		}
	}
	/**
	 * Add a "static" variable which has set value.
	 * 
	 * @param variableName
	 *            the variable name
	 * @param value
	 * 			  the variable value
	 * @throws IllegalArgumentException
	 *             if the specified variable name contains a '$' or '{' or '}'
	 *             character, or is empty
	 */
	public void addVariable(String variableName, String value) {
		addVariable(variableName);
		staticVariableValues.put(variableName, value);
	}

	/**
	 * Add an alias.
	 * 
	 * @param alias
	 *            the alias
	 * @param variableName
	 *            the variable name
	 * @throws IllegalArgumentException
	 *             if the specified alias name contains a '$' or '{' or '}'
	 *             character, or is empty, or if the specified variableName is
	 *             not a registered variable, or variableName is itself used as
	 *             an alias, or the alias is a registered variable name
	 */
	public void addAlias(String alias, String variableName) {
		if (alias == null || alias.length() == 0 || alias.contains("$") || alias.contains("}")
				|| alias.contains("{"))
			throw new IllegalArgumentException(
					"Illegal substitution variable name: \"" + alias 
							+ '"');

		if (!variableNames.contains(variableName)) {
			throw new IllegalArgumentException(
					"Cannot setup alias for unknown variable: \""
							+ variableName + '"');
		} else if (aliases.containsKey(variableName)) {
			throw new IllegalArgumentException(
					"Cannot setup alias to a variable which is itself an "
							+ "alias: \"" + variableName + '"');
		} else if (variableNames.contains(alias)) {
			throw new IllegalArgumentException(
					"Cannot setup alias using a registered variable name: \""
							+ alias + '"');
		}
		aliases.put(alias, variableName); 
	}

	/**
	 * Returns an array of the current variable names, in the order they were
	 * added. Remember to arrange them from most to least specific when adding.
	 */
	public String[] getVariables() {
		return variableNames.toArray(new String[0]);
	}

	/**
	 * Lookup the variable value. If the specified variable is not defined,
	 * return null.
	 * 
	 * @param variableName
	 *            the variable name
	 * @return the value of the variable, or null if not found.
	 */
	public final String getVariableValue(String variableName) {
		return checkAliasesAndLookupVariable(variableName);
	}

	/**
	 * Lookup the variable value. Subclasses can override this to supply values
	 * that were not registered with addVariable(String, String).
	 * 
	 * @param variableName
	 *            the variable name
	 * @return the value of the variable, or null if not found.
	 * @throws IllegalArgumentException
	 *             an exception may be thrown if a property is not available.
	 */
	protected String lookupVariable(String variableName) throws IllegalArgumentException {
		return staticVariableValues.get(variableName);
	}

	/**
	 * Resolves aliases and calls lookupVariable().
	 */
	private String checkAliasesAndLookupVariable(String variableName) throws IllegalArgumentException {
		if (aliases.containsKey(variableName))
			variableName = aliases.get(variableName);
		return lookupVariable(variableName);
	}

	/**
	 * Replace any variable substitutions, e.g. ${bar}, within the specified
	 * string with the value of those variables. Aliases are resolved before
	 * the lookup.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string contains reference to any variables that
	 *             cannot be resolved
	 * 
	 */

	public String expandVariables(String stringWithSubstitutions)
			throws IllegalArgumentException {
		if (stringWithSubstitutions == null) {
			return stringWithSubstitutions;
		}
		String patternStr = "\\$\\{([^}]+)(\\})";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(stringWithSubstitutions);

		try {
			StringBuffer buf = new StringBuffer();
			while (matcher.find()) {
				if (matcher.groupCount() != 2)
					continue;
				String varName = matcher.group(1);
				assert (varName != null);

				String replaceStr = null;
				if (varName.length() > 0) {
					replaceStr = checkAliasesAndLookupVariable(varName);
				}

				if (replaceStr == null) {
					throw new IllegalArgumentException(
							resources.getString("StringSubstitutionManager.error.unknownVariable",
									varName));
				}

				matcher.appendReplacement(buf, "");

				// appendReplacement would interpret '$' and '\' in the value,
				// so append it manually.
				buf.append(replaceStr);
			}
			matcher.appendTail(buf);

			return buf.toString();

		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					resources.getString("StringSubstitutionManager.error.generic",
							stringWithSubstitutions,
							e.getLocalizedMessage()));
		}
	}

	/**
	 * Replace any variable substitutions within the File name, e.g.
	 * /path/to/my/${RaldemexWorkDir}/dir, with the value of those variables. This
	 * method simply converts the File to a String and delegates to
	 * expandVariables(String).
	 * 
	 * @param fileWithSubstitutions
	 *            those with ${} placeholders in them
	 * @return the expanded file with no placeholders
	 * @throws IllegalArgumentException
	 *             if the string contains reference to any variables that
	 *             cannot be resolved
	 */
	public File expandVariables(File fileWithSubstitutions) {
		if (fileWithSubstitutions == null)
			return null;
		else
			return new File(expandVariables(fileWithSubstitutions.getPath()));
	}

	/**
	 * Replace the specified string with a substitution variable if it starts
	 * with the value of that variable.
	 * <p>
	 * E.g. The string "/path/to/my/Raldemex/dir" will be returned as
	 * "${RaldemexWorkDir}/dir" if "RaldemexWorkDir" is registered with
	 * the value of "/path/to/my/Raldemex".
	 * 
	 * @param stringWithoutSubstitutions
	 *            a string whose start will be compared with the values of
	 *            registered variables
	 * @param comparator
	 *            a Comparator (e.g. FILE_SYSTEM_STRING_COMPARATOR), or null
	 *            for DEFAULT_STRING_COMPARATOR
	 * @param separatorAfterPrefix
	 *            a string that matching values must be followed by, unless
	 *            the whole string matches (or just specify null if that rule
	 *            does not apply)
	 * @return the string with a variable placeholder, or the original string
	 */
	public String replaceLeadingValueWithVariable(
			String stringWithoutSubstitutions, Comparator<String> comparator,
			String separatorAfterPrefix) {
		if (stringWithoutSubstitutions == null)
			return null;
		if (comparator == null)
			comparator = DEFAULT_STRING_COMPARATOR;
		for (String variableName : variableNames) {
			String variableValue;
			try {
				variableValue = lookupVariable(variableName);
			} catch (IllegalArgumentException e) {
				// unresolvable property
				continue;
			}
			if (variableValue != null
					&& stringWithoutSubstitutions.length() >= variableValue.length()) {
				boolean equal = comparator.compare(variableValue,
						stringWithoutSubstitutions.substring(0, variableValue.length())) == 0;
				if (equal) {
					if (
					// exact match or no separatorAfterPrefix specified, just do it
					(variableValue.length() == stringWithoutSubstitutions.length())
							|| (separatorAfterPrefix == null)
							// check value is followed by separator
							|| stringWithoutSubstitutions.substring(variableValue
									.length()).startsWith(separatorAfterPrefix)) {
						return "${" + variableName + '}'
								+ stringWithoutSubstitutions.substring(variableValue
										.length());
					}
				}
			}
		}
		return stringWithoutSubstitutions;
	}

	/**
	 * The specified comparator and no separatorAfterPrefix for
	 * replaceLeadingValueWithVariable.
	 */
	public String replaceLeadingValueWithVariable(
			String stringWithoutSubstitutions, Comparator<String> comparator) {
		return replaceLeadingValueWithVariable(stringWithoutSubstitutions,
				comparator, null);
	}

	/**
	 * DEFAULT_STRING_COMPARATOR and (null) separatorAfterPrefix.
	 */
	public String replaceLeadingValueWithVariable(
			String stringWithoutSubstitutions) {
		return replaceLeadingValueWithVariable(stringWithoutSubstitutions, null);
	}

	/**
	 * Replace the specified filename with a substitution variable if it starts
	 * with the value of that variable. This is identical to
	 * replaceLeadingValueWithVariable with a FILE_SYSTEM_STRING_COMPARATOR and
	 * File.separator, and canonicalizes the filename first.
	 * 
	 * @return the filename with a variable placeholder
	 */
	public File replaceLeadingValueWithVariable(
			File filenameWithoutSubstitutions) {
		if (filenameWithoutSubstitutions == null)
			return null;

		// This may be redundant if the caller just got it from us, but...
		try {
			filenameWithoutSubstitutions = expandVariables(filenameWithoutSubstitutions);
			try {
				filenameWithoutSubstitutions = filenameWithoutSubstitutions
						.getCanonicalFile();
			} catch (IOException e) {
				// if this fails, use getAbsolute
				filenameWithoutSubstitutions = filenameWithoutSubstitutions
						.getAbsoluteFile();
			}
		} catch (IllegalArgumentException e) {
			// if it throws an exception, go with the original filename
		}

		return new File(replaceLeadingValueWithVariable(
				filenameWithoutSubstitutions.getPath(),
				FILE_SYSTEM_STRING_COMPARATOR, File.separator));
	}

	/** String.compareTo (ie case-sensitive). */
	public static final Comparator<String> DEFAULT_STRING_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	};
	/** String.compareToIgnoreCase (ie case-insensitive). */
	public static final Comparator<String> CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareToIgnoreCase(o2);
		}
	};

	/**
	 * Compare two strings case-sensitively, but treat them as equal if they
	 * denote equal File objects (e.g. case-insensitive on Windows).
	 */
	public static final Comparator<String> FILE_SYSTEM_STRING_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			int result = o1.compareTo(o2);
			if (result == 0)
				return 0;

			if (new File(o1).equals(new File(o2)))
				return 0;
			return result;
		}
	};

	/**
	 * Internal method.
	 */
	public static void main(String args[]) {
		StringSubstitutionManager mgr = new StringSubstitutionManager() {
			@Override
			protected String lookupVariable(String variableName)
					throws IllegalArgumentException {
				if (variableName.equals("Var1"))
					return "VAR1VALUE";
				return super.lookupVariable(variableName);
			}

		};
		mgr.addVariable("Var1");
		mgr.addVariable("FOO", "C:/foo");
		mgr.addAlias("Bar", "FOO");
		System.out.println(mgr.expandVariables("-${Var1}-${FOO}-${Bar}"));
		System.out
				.println(mgr.replaceLeadingValueWithVariable(
						"C:/foo/bar", FILE_SYSTEM_STRING_COMPARATOR));
		System.out.println(mgr.replaceLeadingValueWithVariable("C:/Foo/bar",
				FILE_SYSTEM_STRING_COMPARATOR));
		System.out.println(mgr.replaceLeadingValueWithVariable("C:/Foobar",
				FILE_SYSTEM_STRING_COMPARATOR));
		System.out.println(mgr.replaceLeadingValueWithVariable("C:/Foobar",
				FILE_SYSTEM_STRING_COMPARATOR, File.separator));
		System.out.println(mgr.replaceLeadingValueWithVariable("C:/Foo\\bar",
				FILE_SYSTEM_STRING_COMPARATOR, File.separator));
		System.out.println(mgr.replaceLeadingValueWithVariable(new File(
				"C:/Foo/bar")));
		System.out.println(mgr.replaceLeadingValueWithVariable(new File(
				"C:/Foobar")));
		// throws, since the variable is unknown
		System.out.println(mgr.expandVariables("-${Var1Invalid}"));
	}
}
