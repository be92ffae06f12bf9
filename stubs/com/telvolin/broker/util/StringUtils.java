/*
 * Stand-in for the broker framework's string helper (the framework can't be had here).
 */
package com.telvolin.broker.util;

public final class StringUtils {
	private StringUtils() {
	}

	/** Null-safe trim. */
	public static String trim(String value) {
		return value == null ? null : value.trim();
	}
}
