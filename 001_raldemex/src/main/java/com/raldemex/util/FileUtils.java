package com.raldemex.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assorted utility functions for working with files.
 */
public class FileUtils {
	/**
	 * Private constructor - only contains static methods.
	 */
	private FileUtils() {}

	/**
	 * Copy one file to another.
	 * 
	 * @param fileFrom from
	 * @param fileTo to
	 * @throws IOException on error
	 */
	static public void copyFile(File fileFrom,File fileTo) throws IOException
	{
		try(FileInputStream fis = new FileInputStream(fileFrom))
		{
		try(FileOutputStream fos = new FileOutputStream(fileTo)) {
		try(FileChannel srcChannel = fis.getChannel()) {
		try(FileChannel dstChannel = fos.getChannel())
		{

		    // Copy file contents from source to destination
		    long totalBytesTransferred = 0;
			while (totalBytesTransferred < fileFrom.length()) {

				long bytesTransferred = dstChannel.transferFrom(
						srcChannel, totalBytesTransferred, srcChannel.size() - totalBytesTransferred);
				if (bytesTransferred <= 0) break; // end of the source reached
				totalBytesTransferred += bytesTransferred;
			}
		}}}}
	}
	
	/**
	 * Find a string in a file & return its offset.
	 * 
	 * @param file File to search
	 * @param text Text to search for
	 * @return The offset of the string in the file, or -1 if not found
	 * @throws IOException
	 */
	public static long findFirstInFile(File file, String text)
	throws IOException
	{
		long location = -1;

		FileChannel srcChannel = new FileInputStream(file).getChannel();
		try
		{
			// read the whole file before decoding it, so no character is split between two reads
			ByteBuffer buf = ByteBuffer.allocate((int) srcChannel.size());
			StringBuffer content = new StringBuffer();
			String encoding = System.getProperty("file.encoding");

			while (buf.hasRemaining() && srcChannel.read(buf) > 0) { /* nothing */ }
			buf.flip();
			content.append(Charset.forName(encoding).decode(buf));

			if (content.toString().contains(text)) 
			{
				// the byte offset, as insertTextToFile takes it
				location = content.substring(0, content.indexOf(text)).getBytes(encoding).length;
			}
		}
		finally
		{
			srcChannel.close();
		}
		return location;
	}
	
	/**
	 * Find a regular expression in a file & return its offset.
	 * 
	 * @param file File to search
	 * @param text Regular expression to search for
	 * @param returnBeginning If true, return the beginning of the match, else the end
	 * @return The offset of the match in the file, or -1 if not found
	 * @throws IOException
	 */
	public static long findFirstInFileRegex(File file, String text, boolean returnBeginning)
	throws IOException
	{
		long location = -1;

		FileChannel srcChannel = new FileInputStream(file).getChannel();
		try
		{
			// read the whole file before decoding it, so no character is split between two reads
			ByteBuffer buf = ByteBuffer.allocate((int) srcChannel.size());
			StringBuffer content = new StringBuffer();
			String encoding = System.getProperty("file.encoding");

			while (buf.hasRemaining() && srcChannel.read(buf) > 0) { /* nothing */ }
			buf.flip();
			content.append(Charset.forName(encoding).decode(buf));

			Pattern pattern = Pattern.compile(text);
			Matcher matcher = pattern.matcher(content.toString());
			if (matcher.find()) 
			{
				// byte offsets, as insertTextToFile takes them
				if (returnBeginning)
				{
					location = content.substring(0, matcher.start()).getBytes(encoding).length;
				}
				else
				{
					location = content.substring(0, matcher.end()).getBytes(encoding).length;
				}
			}
		}
		finally
		{
			srcChannel.close();
		}
		return location;
	}

	/**
	 * Replace each literal "\n" sequence with the platform line separator.
	 **/
	private static String replaceLiteralNL(String string)
	{
		if (string == null) 
		{
			return string;
		}

		String patternStr = "\\\\n";
		String lineSep = System.getProperty("line.separator");

		Pattern pattern = Pattern.compile(patternStr);

		Matcher matcher = pattern.matcher(string);
		StringBuffer buf = new StringBuffer();

		while (matcher.find())
		{
			matcher.appendReplacement(buf, "");
			buf.append(lineSep);
		}
		matcher.appendTail(buf);
		return buf.toString();

	}

	/**
	 * Insert text into a file at the specified byte offset.
	*/
	public static void insertTextToFile(String text, File file, long location)
	throws IOException
	{
		// Use a temp file to dump the contents of the text insertion
		String tmpdir = System.getProperty("java.io.tmpdir");
		String tmpFileName = tmpdir + File.separator + file.getName() + ".tmp";

		File tmpFile = new File(tmpFileName);

		try
		{
			FileChannel srcChannel = new FileInputStream(file).getChannel();
			FileChannel dstChannel = new FileOutputStream(tmpFile).getChannel();

			int bytesWritten = 0;
			long byteCount = location;

			while (bytesWritten < byteCount)
			{
				bytesWritten += srcChannel.transferTo(bytesWritten, byteCount
						- bytesWritten, dstChannel);
			}

			// This part inserts the text.
			dstChannel.position(location + 1);
			String nlString = replaceLiteralNL(text);
			ByteBuffer textBuffer = ByteBuffer.wrap(nlString.getBytes());

			dstChannel.write(textBuffer, location);
			dstChannel.position(location + textBuffer.limit());

			// Get the second half of the file.
			bytesWritten = 0;
			byteCount = srcChannel.size() - location;

			while (bytesWritten < byteCount)
			{
				bytesWritten += srcChannel.transferTo(location + bytesWritten,
						byteCount - bytesWritten, dstChannel);
			}

			srcChannel.close();
			dstChannel.close();

			copyFile(tmpFile, file);
		} finally
		{
			tmpFile.delete();
		}
	}

	/**
	* Recursively delete a file or directory.
	* 
	* @param dir Directory to delete.
	*/
	
	public static void deleteDirectory(File dir) throws IOException {
		if (!dir.exists()) return;
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children == null) throw new IOException("Failed to list \""+dir.getPath()+"\"");
			for (String child : children) {
				deleteDirectory(new File(dir, child));
			}
		}
		try {
			Files.deleteIfExists(dir.toPath());
		} catch (IOException e) {
			String msg = "Failed to delete \""+dir.getPath()+"\"";
			
			if (e.getMessage()!=null && !dir.getPath().equals(e.getMessage())) {
				msg+=": "+e.getMessage();
			}
			if (e.getClass()!=IOException.class) {
				msg+=" ("+e.getClass().getSimpleName()+")";
			}
			
			throw new IOException(msg, e);
		}
	}
	
	static public void stringReplace(File file, String toFind, String toReplace) throws IOException {
		if (file.exists()) {
			// Replace the string via a temporary file, then copy it back over the original
			File tmpFile = File.createTempFile("raldemex_"+file.getName(),".inplacereplace");
			
			StringBuilder readFileAsString=null;
			if(file.getName().endsWith(".properties"))
			{
				UnicodeReader unicodeReader = new UnicodeReader(new FileInputStream(file), I18N.getLatinCharset());
				readFileAsString = I18N.readFileAsString(unicodeReader);
	
				// Preserve UTF-8 mode if the reader detected UTF-8, otherwise write Latin-1
		        boolean utf8;
		        Charset charset;
		        if (unicodeReader.encodingUsedForRead()!=null && unicodeReader.encodingUsedForRead().equals("UTF-8")) {
		        	charset = I18N.getCharset();
		        	utf8 = true;
				} else {
					charset = I18N.getLatinCharset();
					utf8 = false;
				}
				
				try(BufferedWriter bufferWriter = new BufferedWriter(I18N.createWriter(tmpFile, utf8, charset))) {
					String newDoc = readFileAsString.toString().replace(toFind, toReplace);
					bufferWriter.write(newDoc);
				}				
			}
			else
			{
				// Other files are read and written as UTF-8
				try(BufferedWriter bufferWriter = new BufferedWriter(
					I18N.createWriter(tmpFile, true))) {
					readFileAsString = I18N.readFileAsString(file, true);
					String newDoc2 = readFileAsString.toString().replace(toFind, toReplace);
					bufferWriter.write(newDoc2);
				}
			}
			 
			try {
				Files.copy(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally { // make sure we always remove the temp file, even if the copy fails for some reason
				tmpFile.delete();
			}
			
		}
		else {
			throw new IOException("File doesn't exsits : " + file.toPath().toString());
		}
	}
}
