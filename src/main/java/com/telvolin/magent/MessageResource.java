package com.telvolin.magent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Message bundle of one class: the file &lt;class&gt;.properties beside the class, read as UTF-8.
 */
public final class MessageResource {
	private final Properties bundle = new Properties();

	private MessageResource(Class<?> owner) {
		try (InputStream in = owner.getResourceAsStream(owner.getSimpleName() + ".properties")) {
			if (in != null) {
				bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new IllegalStateException("message bundle of " + owner.getName(), e);
		}
	}

	public static MessageResource getResource(Class<?> owner) {
		return new MessageResource(owner);
	}

	/**
	 * The message of key with {0}, {1}, ... filled from args. A missing key gives the key itself.
	 */
	public String getBundle(String key, String... args) {
		String pattern = bundle.getProperty(key);
		return pattern == null ? key : MessageFormat.format(pattern, (Object[]) args);
	}
}
