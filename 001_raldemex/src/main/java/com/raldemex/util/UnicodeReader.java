package com.raldemex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A reader that skips a Unicode byte order mark at the start of the stream and
 * then reads in the encoding the mark names, or in the given charset when there
 * is no mark.
 */
public class UnicodeReader extends Reader {

	private final PushbackInputStream in;
	private final Charset defaultCharset;
	private InputStreamReader reader = null;
	private String encoding = null;

	public UnicodeReader(InputStream in, Charset defaultCharset) {
		this.in = new PushbackInputStream(in, 3);
		this.defaultCharset = defaultCharset;
	}

	/**
	 * @return the name of the encoding used to read the stream, or null if nothing has been read yet
	 */
	public String encodingUsedForRead() {
		return encoding;
	}

	private void init() throws IOException {
		if (reader != null) return;
		byte[] bom = new byte[3];
		int n = in.readNBytes(bom, 0, 3);
		Charset charset = defaultCharset;
		int skip = 0;
		if (n == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			charset = StandardCharsets.UTF_8;
			skip = 3;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			charset = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			charset = StandardCharsets.UTF_16LE;
			skip = 2;
		}
		if (n > skip) in.unread(bom, skip, n - skip);
		encoding = charset.name();
		reader = new InputStreamReader(in, charset);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		init();
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		if (reader != null) reader.close();
		else in.close();
	}
}
