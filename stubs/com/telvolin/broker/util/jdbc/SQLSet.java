/*
 * Stand-in for the broker framework's named SQL sets (the framework can't be had here).
 */
package com.telvolin.broker.util.jdbc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SQLSet {
	private static final Map<String, SQLSet> sets = new ConcurrentHashMap<String, SQLSet>();
	private final Map<String, String> sqls = new HashMap<String, String>();

	/** Registers an empty set under name, replacing any set of that name. */
	public static SQLSet register(String name) {
		SQLSet set = new SQLSet();
		sets.put(name, set);
		return set;
	}

	/** The set registered under name, or null. */
	public static SQLSet lookup(String name) {
		return name == null ? null : sets.get(name);
	}

	public void put(String id, String sql) {
		sqls.put(id, sql);
	}

	/** The SQL text of id, or null. */
	public String getSql(String id) {
		return sqls.get(id);
	}
}
