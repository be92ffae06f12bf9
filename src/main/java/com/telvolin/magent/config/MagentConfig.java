package com.telvolin.magent.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * The agent's properties file, loaded once at start.
 */
public final class MagentConfig {
	private static volatile Properties properties = new Properties();

	private MagentConfig() {
	}

	/**
	 * Replaces the properties with those of the file.
	 */
	public static void load(String path) throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			loaded.load(in);
		}
		properties = loaded;
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * The text in the charset of mms.charset (UTF-8 when unset).
	 */
	public static byte[] getBytes(String text) {
		return text.getBytes(Charset.forName(getProperty("mms.charset", "UTF-8")));
	}

	/**
	 * The Content-Type line of a text part.
	 */
	public static byte[] getHeaderType() {
		return getBytes("Content-Type: text/plain; charset=" + getProperty("mms.charset", "UTF-8") + "\r\n");
	}
}
