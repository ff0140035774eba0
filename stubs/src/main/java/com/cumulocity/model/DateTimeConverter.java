/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Converts the ISO-8601 times of the REST and realtime APIs.
 */
package com.cumulocity.model;

import org.joda.time.DateTime;

public class DateTimeConverter {
	public static DateTime string2Date(String s) {
		return s == null ? null : new DateTime(s);
	}
}
