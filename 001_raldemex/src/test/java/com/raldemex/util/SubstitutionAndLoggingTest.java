/*
 * Tests variable expansion in StringSubstitutionManager and ProductLocationSubstitutionManager. It
 * also tests the paths of ProductLocationManager, the logging setup it performs, and both modes of
 * Logger. The logging tests work through system properties, so every property they touch is
 * cleared after each test.
 */
package com.raldemex.util;

import static org.junit.Assert.*;

import com.raldemex.util.ProductLocationManager.ProductPath;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class SubstitutionAndLoggingTest {

	private static final String[] LOG_PROPERTIES = { "RALDEMEX_LOG_IMPL", "RALDEMEX_LOG_FILE", "RALDEMEX_LOG_LEVEL", "log4j.configurationFile" };

	@After
	public void clearLoggingProperties() {
		for (String p : LOG_PROPERTIES) System.clearProperty(p);
	}

	@Test
	public void expandsAndReplacesVariables() {
		StringSubstitutionManager mgr = new StringSubstitutionManager();
		mgr.addVariable("FOO", "/opt/foo");
		mgr.addAlias("BAR", "FOO");
		// BAR is an alias of FOO, so both expand to /opt/foo; a $ not followed by a brace, and the
		// backslash, pass through unchanged.
		assertEquals("/opt/foo/x$y\\z-/opt/foo", mgr.expandVariables("${FOO}/x$y\\z-${BAR}"));
		assertEquals("${FOO}/bar", mgr.replaceLeadingValueWithVariable("/opt/foo/bar", null, "/"));
		// No replacement here: the value /opt/foo is followed by b, not by the / separator.
		assertEquals("/opt/foobar", mgr.replaceLeadingValueWithVariable("/opt/foobar", null, "/"));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> mgr.expandVariables("a${NOPE}"));
		assertEquals("Cannot expand the variables in \"a${NOPE}\": Unknown variable \"NOPE\"", e.getMessage());
	}

	@Test
	public void expandsProductLocationsAndEnvironment() {
		ProductLocationSubstitutionManager mgr = new ProductLocationSubstitutionManager();
		File home = ProductLocationManager.getInstance().get(ProductPath.HOME);
		// Product paths expand from the install home: the libraries variable to its lib directory,
		// and EVENT_MANAGER to the home itself.
		assertEquals(new File(home, "lib").getPath(), mgr.expandVariables("${RALDEMEX_RALDEMEX_LIBRARIES}"));
		assertEquals(home.getPath() + "/etc", mgr.expandVariables("${EVENT_MANAGER}/etc"));
		assertEquals(System.getenv("PATH"), mgr.expandVariables("${env.PATH}"));
		assertEquals("${RALDEMEX_HOME}/x", mgr.replaceLeadingValueWithVariable(home.getPath() + "/x", null, "/"));
		assertThrows(IllegalArgumentException.class, () -> mgr.expandVariables("${RALDEMEX_NO_SUCH_PATH}"));
	}

	@Test
	public void findsInstallAndWorkPaths() {
		ProductLocationManager plm = ProductLocationManager.getInstance();
		// Depends on the RALDEMEX_WORK system property being set for the test run.
		assertEquals(new File(System.getProperty("RALDEMEX_WORK")).getAbsoluteFile(), plm.get(ProductPath.WORK).getAbsoluteFile());
		assertEquals(new File(plm.get(ProductPath.WORK), "logs"), plm.get(ProductPath.WORK_LOGS));
		assertEquals(new File(plm.get(ProductPath.WORK), "etc/x.xml").getAbsoluteFile(), plm.getChildFile(ProductPath.WORK_CONFIG, "x.xml", true));
		// With false, the missing file resolves against the current directory rather than the
		// monitors path.
		assertEquals(new File(".", "missing.xml").getAbsoluteFile(), plm.getChildFile(ProductPath.MONITORS, "missing.xml", false));
		assertTrue(plm.get(ProductPath.WORK_LOGS).isDirectory());

		// no log4j configuration file in HOME/etc: falls back to simple logging into WORK/logs
		ProductLocationManager.configureLogging("my_tool");
		// These four properties are what configureLogging sets: the log file is named after the
		// tool, and so is the log4j file, with the underscore turned into a hyphen.
		assertEquals("simple", System.getProperty("RALDEMEX_LOG_IMPL"));
		assertEquals("INFO", System.getProperty("RALDEMEX_LOG_LEVEL"));
		assertEquals(new File(plm.get(ProductPath.WORK_LOGS), "my_tool.log").getAbsolutePath(), System.getProperty("RALDEMEX_LOG_FILE"));
		assertTrue(System.getProperty("log4j.configurationFile").endsWith("/log4j-my-tool.xml"));
	}

	@Test
	public void simpleLoggerWritesAtConfiguredLevel() throws Exception {
		File log = File.createTempFile("simple", ".log");
		log.deleteOnExit();
		// Mixed-case values check that the mode and level names are matched without regard to
		// case.
		System.setProperty("RALDEMEX_LOG_IMPL", "SIMPLE");
		System.setProperty("RALDEMEX_LOG_FILE", log.getPath());
		System.setProperty("RALDEMEX_LOG_LEVEL", "warn");
		Logger logger = Logger.getLogger(SubstitutionAndLoggingTest.class);
		// INFO is below the WARN threshold, so it must not reach the file, while the warning and
		// its stack trace must.
		logger.info("hidden info");
		logger.warn("shown warning", new RuntimeException("boom"));
		assertFalse(logger.debugEnabled());
		assertTrue(logger.warnEnabled());
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertFalse(text.contains("hidden info"));
		assertTrue(text.contains("WARN [main] - com.raldemex.util.SubstitutionAndLoggingTest - shown warning"));
		assertTrue(text.contains("java.lang.RuntimeException: boom"));
		// setThreshold overrides the level property for this instance.
		logger.setThreshold("DEBUG");
		assertTrue(logger.debugEnabled());
	}

	@Test
	public void log4jLoggerFollowsItsConfiguration() {
		// With no RALDEMEX_LOG_IMPL set, the log4j path is taken, and setThreshold changes the
		// level through log4j's Configurator.
		Logger logger = Logger.getLogger(SubstitutionAndLoggingTest.class);
		logger.setThreshold("ERROR");
		assertFalse(logger.warnEnabled());
		assertTrue(logger.errorEnabled());
		logger.setThreshold("DEBUG");
		assertTrue(logger.debugEnabled());
	}
}
