/*
 * Checks many small util helpers against real files in a JUnit temporary folder and against
 * literal strings. The helpers cover text encodings and locale numbers, byte-offset file search
 * and insertion, ordered properties, comment stripping, file kinds, and single-instance locks.
 * They also cover string, collection and exception helpers, and the per-key error store. Each
 * assertion states the exact expected output, so the tests also document how the helpers behave.
 */
package com.raldemex.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesAndTextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAndWritesTextEncodingsAndLocaleNumbers() throws IOException {
		File utf8 = tmp.newFile("utf8.txt");
		try (Writer w = I18N.createWriter(utf8, true)) { w.write("gr\u00fc\u00df"); }
		byte[] bytes = Files.readAllBytes(utf8.toPath());
		// With true, createWriter starts the file with a UTF-8 byte order mark, whose first byte
		// is 0xEF.
		assertEquals(0xEF, bytes[0] & 0xFF);
		assertEquals("gr\u00fc\u00df", I18N.readFileAsString(utf8, true).toString());

		// The mark overrides the Latin default charset, as encodingUsedForRead confirms.
		UnicodeReader withBom = new UnicodeReader(new FileInputStream(utf8), I18N.getLatinCharset());
		assertEquals("gr\u00fc\u00df", I18N.readFileAsString(withBom).toString());
		assertEquals("UTF-8", withBom.encodingUsedForRead());
		// Without a mark the default charset is used, so the single byte 0xE9 decodes to é.
		UnicodeReader latin = new UnicodeReader(new ByteArrayInputStream(new byte[] { 'a', (byte) 0xE9 }), I18N.getLatinCharset());
		assertEquals("a\u00e9", I18N.readFileAsString(latin).toString());
		assertEquals("ISO-8859-1", latin.encodingUsedForRead());

		assertArrayEquals("\u00e9".getBytes(StandardCharsets.UTF_8), StringUtil.getUTF8("\u00e9"));
		assertEquals(1234.5, I18N.parseLocalisedNumber(I18N.formatNumber(1234.5), false).doubleValue(), 0);
		assertTrue(I18N.isValidIntegerLiteral("42"));
		assertFalse(I18N.isValidIntegerLiteral("4.2"));
		assertThrows(NumberFormatException.class, () -> I18N.parseLocalisedInteger("abc"));
	}

	@Test
	public void editsFilesAndProperties() throws IOException {
		File f = tmp.newFile("a.txt");
		Files.write(f.toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
		// Offsets are in bytes: "world" starts at byte 6 of "hello world", and the insertion at 6
		// lands just before it.
		assertEquals(6, FileUtils.findFirstInFile(f, "world"));
		assertEquals(-1, FileUtils.findFirstInFile(f, "absent"));
		FileUtils.insertTextToFile("big ", f, 6);
		assertEquals("hello big world", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		// Repeated with non-ASCII text in the platform encoding, where the expected offset is the
		// byte length of the prefix. That is 7 in UTF-8, where ü and ß take two bytes each, and 5
		// in ISO-8859-1.
		Charset encoding = Charset.forName(System.getProperty("file.encoding"));
		Files.write(f.toPath(), "gr\u00fc\u00df world".getBytes(encoding));
		long offset = "gr\u00fc\u00df ".getBytes(encoding).length;
		assertEquals(offset, FileUtils.findFirstInFile(f, "world"));
		assertEquals(offset, FileUtils.findFirstInFileRegex(f, "w.rld", true));
		FileUtils.insertTextToFile("big ", f, offset);
		assertEquals("gr\u00fc\u00df big world", new String(Files.readAllBytes(f.toPath()), encoding));

		File props = tmp.newFile("x.properties");
		// The keys are inserted out of alphabetical order, so the loaded key order shows that the
		// file's order was kept.
		Map<String, String> values = new LinkedHashMap<>();
		values.put("zeta", "1");
		values.put("alpha", "caf\u00e9");
		PropertiesFileUtil.saveProperties(values, "comment", props, false);
		// Only "caf" is replaced, so the é after it must come through both the save and the edit.
		FileUtils.stringReplace(props, "caf", "th");
		Map<String, String> loaded = PropertiesFileUtil.loadPropertiesMaintainingOrder(new FileInputStream(props));
		assertEquals(Arrays.asList("zeta", "alpha"), new ArrayList<>(loaded.keySet()));
		assertEquals("th\u00e9", loaded.get("alpha"));

		// The input mixes a line comment, an empty line, a block comment over two lines, and "//s"
		// inside a string literal, which must be kept.
		CommentStripper stripper = new CommentStripper(new BufferedReader(new StringReader("a // c\n\n/* x\n y */ b \"//s\"\n")), true);
		assertEquals("a", stripper.readLine().trim());
		// Neither the empty line nor the line holding only the start of the block comment yields a
		// line of its own.
		assertEquals("b \"//s\"", stripper.readLine().trim());
		assertNull(stripper.readLine());

		assertEquals(RaldemexFileExtension.EVENT_FILE, RaldemexFileExtension.getExtensionOf(new File("x.evt")));
		assertEquals(RaldemexFileExtension.UNKNOWN, RaldemexFileExtension.getExtensionOf(new File("x.zzz")));
		// The two-part suffix .routing.txt is recognized as a whole.
		assertEquals(RaldemexFileExtension.ROUTING_CONFIG, RaldemexFileExtension.getExtensionOf(new File("x.routing.txt")));

		File lock = new File(tmp.getRoot(), "app.lock");
		assertFalse(InstanceUtils.isAlreadyRunning(lock));
		// The first call takes the lock and reports no other instance; the second call sees that
		// lock.
		assertTrue(InstanceUtils.isAlreadyRunning(lock));

		File dir = tmp.newFolder("d", "e");
		Files.write(new File(dir, "f").toPath(), new byte[1]);
		// Deleting d must also remove the nested e and the file inside it.
		FileUtils.deleteDirectory(new File(tmp.getRoot(), "d"));
		assertFalse(dir.getParentFile().exists());
	}

	@Test
	public void stringCollectionAndExceptionHelpers() throws Exception {
		assertEquals(Arrays.asList("a", "b c", "d"), StringUtil.tokenize("a \"b c\" d"));
		assertEquals(Arrays.asList("a", "b"), StringUtil.tokenizeByComma("a, b"));
		// Plain string order would give x10, x100, x9; the natural comparator compares the runs of
		// digits as numbers.
		List<String> names = new ArrayList<>(Arrays.asList("x10", "x9", "x100"));
		names.sort(StringUtil.getNaturalStringComparator());
		assertEquals(Arrays.asList("x9", "x10", "x100"), names);
		assertEquals("a,b", StringUtil.joinNonEmptyStrings(",", "a", "", "b"));

		// After trim the text is "(hello)", and substring(1, 6) takes indices 1 to 5. indexOf then
		// counts from the substring's own start.
		Substring sub = new Substring("  (hello)  ").trim().substring(1, 6);
		assertEquals("hello", sub.toString());
		assertEquals(2, sub.indexOf('l'));
		assertTrue(sub.equals("hello"));

		// The XML declaration the serializer may add is removed before comparing.
		assertEquals("<a x=\"1\">t</a>", XMLUtil.convertXMLElementToString(XMLUtil.convertStringToXMLElement("<a x=\"1\">t</a>")).replaceAll("<\\?xml.*?\\?>", "").trim());

		assertEquals("b", CollectionUtil.getSingleItem(Arrays.asList("b")));
		assertEquals("c", CollectionUtil.firstNonNull(Arrays.asList(null, "c", "d")));
		assertEquals(Arrays.asList(1, 2, 3), CollectionUtil.sortedList(Arrays.asList(3, 1, 2)));
		assertTrue(CollectionUtil.isInList("b", "a", "b"));
		ArrayIterator<String> it = new ArrayIterator<>(new String[] { "p", "q" });
		assertEquals("p", it.next());
		assertEquals("q", it.next());
		assertFalse(it.hasNext());

		IllegalStateException root = new IllegalStateException("root");
		// The chain runs CompoundException, then CompoundRuntimeException, then
		// IllegalStateException. getRootCause reaches the innermost exception, while
		// getRootRaldemexCause stops at the innermost product exception.
		CompoundException compound = new CompoundException("outer", new CompoundRuntimeException("middle", root));
		assertSame(root, compound.getRootCause());
		assertTrue(ExceptionUtil.getRootRaldemexCause(compound) instanceof CompoundRuntimeException);
		assertTrue(ExceptionUtil.getMessageFromException(compound).contains("outer"));

		MessageErrorStore store = new MessageErrorStore();
		// Errors are filed under the first argument, and clearErrors(7) empties that key's list.
		store.addError(7, 2, "bad");
		assertEquals(1, store.numErrors(7));
		assertEquals("bad", store.getError(7, 0).getMessage());
		store.clearErrors(7);
		assertEquals(0, store.numErrors(7));
	}
}
