/*
 * Stand-in for the broker framework's connection pool service (the framework can't be had here).
 * Each pool is a commons-dbcp2 BasicDataSource registered under its connect-id.
 */
package com.telvolin.broker.service.pool.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;

public final class ConnectionPoolMasterService {
	private static final ConnectionPoolMasterService service = new ConnectionPoolMasterService();
	private final Map<String, BasicDataSource> pools = new ConcurrentHashMap<String, BasicDataSource>();

	private ConnectionPoolMasterService() {
	}

	public static ConnectionPoolMasterService getService() {
		return service;
	}

	public void register(String id, String driver, String url, String user, String password) {
		BasicDataSource pool = new BasicDataSource();
		pool.setDriverClassName(driver);
		pool.setUrl(url);
		pool.setUsername(user);
		pool.setPassword(password);
		pools.put(id, pool);
	}

	public Connection getConnection(String id) throws SQLException {
		BasicDataSource pool = pools.get(id);
		if (pool == null) {
			throw new SQLException("no connection pool: " + id);
		}
		return pool.getConnection();
	}
}
