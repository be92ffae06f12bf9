/*
 * Stand-in for the broker framework's codecs (the framework can't be had here).
 * decodeMap reads "key=value" pairs separated by ';'.
 */
package com.telvolin.broker.io;

import java.util.Map;

public final class SerializeCodecs {
	private SerializeCodecs() {
	}

	public static void decodeMap(Map<String, String> map, String text) {
		for (String pair : text.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
	}
}
