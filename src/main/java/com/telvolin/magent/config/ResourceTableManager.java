package com.telvolin.magent.config;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table names of resource keys. The property resource.table.&lt;key&gt; holds the name, where
 * {0} stands for the month, e.g. MMS_LOG_{0,date,yyyyMM}. Names are cached per key and month.
 */
public final class ResourceTableManager {
	private static final ResourceTableManager instance = new ResourceTableManager();
	private final Map<String, String> names = new ConcurrentHashMap<String, String>();

	private ResourceTableManager() {
	}

	public static ResourceTableManager getInstance() {
		return instance;
	}

	public String getResourceName(String key) {
		return getResourceName(key, System.currentTimeMillis(), false);
	}

	public String getResourceName(String key, long time) {
		return getResourceName(key, time, false);
	}

	public String getResourceName(String key, boolean refresh) {
		return getResourceName(key, System.currentTimeMillis(), refresh);
	}

	/**
	 * The name of key for the month of time, or null when no property names it. refresh
	 * recomputes the cached name from the properties.
	 */
	public String getResourceName(String key, long time, boolean refresh) {
		String cacheKey = key + '@' + new SimpleDateFormat("yyyyMM").format(new Date(time));
		String name = refresh ? null : names.get(cacheKey);
		if (name == null) {
			String pattern = MagentConfig.getProperty("resource.table." + key, null);
			if (pattern == null) {
				return null;
			}
			name = MessageFormat.format(pattern, new Date(time));
			names.put(cacheKey, name);
		}
		return name;
	}
}
