package com.raldemex.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Adds support for comments (i.e. anything between '#', '/*' or '//' and '\n'
 * or '*&#47;') to a reader.
 * */
public class CommentStripper {
	private final BufferedReader stream;

	private final boolean supportsMultiLineComments;
	public CommentStripper(BufferedReader r, boolean supportsMultiLineComments)
	{
		stream = r;
		this.supportsMultiLineComments = supportsMultiLineComments;
	}
	
	/** Returns the 1-based line number of the previously returned line in the underlying stream. */
	public long getLineNumber() { return lineNumber; }
	protected long lineNumber = 0;
	
	/**
	 * Read a line (terminated by a '\n') from the stream line by line until
	 * results are found, stripping out comments.
	 * 
	 * @return a line if one exists, or <code>null</code> if the end of file has
	 *         been reached.
	 * @throws IOException
	 *             exception thrown by reading from the stream
	 */
	public String readLine() throws IOException {
		boolean in_mlcomment = false;
		boolean in_string = false;

		String rawLine = null;
		StringBuilder out = new StringBuilder();
		// Whilst we havent got an output we keep on looking
		// (could be due to lines that are just whitespace and comments)
		while ((out.length() == 0) || in_mlcomment) {
			rawLine = stream.readLine();
			lineNumber++;
			// If no raw String found then there are no more lines to read
			if (rawLine == null)
				break;
			boolean line_comment = false;
			boolean escaped = false;
			for (int i = 0; i < rawLine.length(); i++) {
				char c = rawLine.charAt(i);
				char cn = '\0';
				if (i + 1 < rawLine.length()) {
					cn = rawLine.charAt(i + 1);
				}
				boolean next_escaped = false;
				switch (c) {
				case '/':
					if (supportsMultiLineComments && !in_string && (cn == '*') && !in_mlcomment && !line_comment) {
						i++;
						in_mlcomment = true;
						break;
					}
					if (!in_mlcomment && (cn == '/') && !in_string) {
						line_comment = true;
						i++;
						break;
					}
					// A lone '/' is ordinary text
					if (!in_mlcomment && !line_comment) {
						out.append(c);
					}
					break;
				case '#':
					if (!in_string && !in_mlcomment) {
						line_comment = true;
					}
					if (!line_comment && !in_mlcomment) {
						out.append(c);
					}
					break;
				case '\\':
					// Note ESCAPED char
					if (!in_mlcomment && !line_comment) {
						next_escaped = escaped ? false : true;
						out.append(c);
					}
					break;
				case '"':
					if (!in_mlcomment && !line_comment) {
						if (!escaped) {
							in_string = !in_string;
						}
						out.append(c);
					}
					break;
				case '*':
					if (in_mlcomment && (cn == '/')) {
						i++;
						in_mlcomment = false;
						break;
					}
				default:
					if (!in_mlcomment && !line_comment) {
						out.append(c);
					}
					break;
				}
				escaped = next_escaped;
			}
		}
		// We ran out of output and reached the end of the file
		// We are done
		if ((out.length() == 0) && (rawLine == null)) {
			return null;
		} else {
			return out.toString();
		}
	}
}
