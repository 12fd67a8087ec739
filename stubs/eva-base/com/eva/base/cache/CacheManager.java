// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the registry of caches by name().
package com.eva.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {
	private static final CacheManager INSTANCE = new CacheManager();

	private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return INSTANCE;
	}

	public static void register(Cache<?, ?> cache) {
		INSTANCE.caches.put(cache.name(), cache);
	}

	public Cache<?, ?> getCache(String name) {
		return caches.get(name);
	}
}
