/*
 * Checks the common resource bundle and images, then checks TimestampSet, Stopwatch and Counter
 * against the wall clock.
 */
package com.raldemex.util;

import static org.junit.Assert.*;


import javax.swing.ImageIcon;

import org.junit.Test;

public class ResourcesAndTimeTest {

	@Test
	public void localisedStringsAndImages() {
		Resources common = Resources.getCommonResources();
		assertEquals("The path RALDEMEX_X is not set", common.getString("ProductLocationSubstitutionManager.error.unknownPath", "RALDEMEX_X"));
		// A missing key yields the key prefixed with a question mark rather than an exception.
		assertEquals("?no.such.key", common.getString("no.such.key"));
		// With null arguments the pattern comes back unformatted, placeholder included.
		assertEquals("Unknown variable \"{0}\"", I18N.getString(Resources.class.getName(), "StringSubstitutionManager.error.unknownVariable", null));

		assertEquals(16, Resources.getBlank16x16Icon().getIconWidth());
		ImageIcon icon = common.getCommonIcon(Images.ADD);
		assertEquals(16, icon.getIconHeight());
		assertNotNull(common.getCommonImage(Images.RALDEMEX_ABOUT_IMAGE_460x550));
		assertEquals(2, common.getCommonImageList(Images.RALDEMEX_LOGO_158x45, Images.BLANK).size());
		for (Images image : Images.values()) assertNotNull(image.name(), image.getResourceURL());
	}

	@Test
	public void timestampsStopwatchAndCounter() throws Exception {
		TimestampSet set = new TimestampSet();
		// Bounds are built as milliseconds times 1000, the scale on which the set's values are
		// checked, with 1000 of slack either side.
		double before = System.currentTimeMillis() * 1000.0;
		set.addNow(1);
		Thread.sleep(2);
		set.addNow(2);
		set.addNow(1); // already there: kept
		double after = System.currentTimeMillis() * 1000.0;
		assertTrue(set.get(1) >= before - 1000 && set.get(2) <= after + 1000);
		assertTrue(set.get(2) - set.get(1) >= 1000);
		double first = set.get(1);
		// Unlike addNow, putNow replaces the earlier value for key 1.
		set.putNow(1);
		assertTrue(set.get(1) > first);
		assertEquals(2, set.size());

		Stopwatch watch = new Stopwatch();
		Thread.sleep(20);
		watch.stop();
		long elapsed = watch.getElapsedMillis();
		assertTrue(elapsed >= 20);
		Thread.sleep(5);
		// After stop, the reading no longer grows.
		assertEquals(elapsed, watch.getElapsedMillis());
		assertEquals("1,234 ms", Stopwatch.formatAsElapsedMillis(1234));
		assertEquals("1.2 s", Stopwatch.formatAsElapsedSeconds(1234));

		long c = Counter.getInstance().getValue();
		// Each getValue call advances the shared counter by one.
		assertEquals(c + 1, Counter.getInstance().getValue());
		assertNotEquals(0, Counter.generateUID());
	}
}
