package com.telvolin.magent;

import java.util.Map;

public final class UtilDelegator {
	private UtilDelegator() {
	}

	/**
	 * Replaces every occurrence of each entry's key in text with the entry's value.
	 */
	public static String convertString(String text, Map.Entry<String, String>[] entries) {
		for (Map.Entry<String, String> entry : entries) {
			text = text.replace(entry.getKey(), entry.getValue());
		}
		return text;
	}
}
