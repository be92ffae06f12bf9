/*
 * A placeholder token with a fixed key and a volatile value that starts null. Set it before
 * UtilDelegator.convertString, since String.replace rejects a null replacement.
 */
package com.telvolin.magent.task;

import java.util.Map;

/**
 * A placeholder token and the value that replaces it.
 */
public class MappingEntry implements Map.Entry<String, String> {
	private final String key;
	private volatile String value = null;

	public MappingEntry(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String setValue(String value) {
		String old = this.value;
		this.value = value;
		return old;
	}
}
