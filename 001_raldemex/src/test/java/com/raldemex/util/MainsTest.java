/*
 * Runs three diagnostic main methods with System.out redirected to a buffer, and checks parts of
 * what they print.
 */
package com.raldemex.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class MainsTest {

	private final PrintStream originalOut = System.out;

	@After
	public void restore() {
		System.setOut(originalOut);
		// Logging properties are cleared so that values left by a run do not reach other tests.
		System.clearProperty("RALDEMEX_LOG_IMPL");
		System.clearProperty("RALDEMEX_LOG_LEVEL");
	}

	/**
	 * Restores System.out in finally, so a throwing main cannot leave the redirect in place; the
	 * buffer is read only afterwards.
	 */
	private String capture(Runnable main) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(originalOut);
		}
		return out.toString();
	}

	@Test
	public void diagnosticMainsPrintTheirOutput() {
		String paths = capture(() -> ProductLocationManager.main(new String[0]));
		assertTrue(paths, paths.contains("WORK_LOGS:"));
		assertTrue(paths, paths.contains("Library paths: "));

		// Redirected by hand because this main throws after printing, and capture would lose the
		// output along with the exception.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> StringSubstitutionManager.main(new String[0]));
		System.setOut(originalOut);
		assertTrue(out.toString().startsWith("-VAR1VALUE-C:/foo-C:/foo"));
		assertTrue(e.getMessage().endsWith("Unknown variable \"Var1Invalid\""));

		String keywords = capture(() -> MonitorScriptKeywords.main(new String[0]));
		assertTrue(keywords.contains("monitor\n"));
		assertTrue(keywords.contains("spawn\n"));
	}
}
