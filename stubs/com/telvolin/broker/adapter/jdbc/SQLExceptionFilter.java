/*
 * Stand-in for the broker framework's SQL exception filter (the framework can't be had here).
 * analize answers the result configured for the exception's vendor error code, else 0.
 */
package com.telvolin.broker.adapter.jdbc;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SQLExceptionFilter {
	private static final Map<String, SQLExceptionFilter> filters = new ConcurrentHashMap<String, SQLExceptionFilter>();
	private final Map<Integer, Integer> results = new HashMap<Integer, Integer>();

	/** Registers an empty filter under name, replacing any filter of that name. */
	public static SQLExceptionFilter register(String name) {
		SQLExceptionFilter filter = new SQLExceptionFilter();
		filters.put(name, filter);
		return filter;
	}

	/** The filter registered under name, or null. */
	public static SQLExceptionFilter lookup(String name) {
		return name == null ? null : filters.get(name);
	}

	public void put(int errorCode, int result) {
		results.put(errorCode, result);
	}

	public int analize(SQLException sqe) {
		Integer result = results.get(sqe.getErrorCode());
		return result == null ? 0 : result;
	}
}
