/*
 * Read-through cache over App Engine Memcache, with one namespace per instance and subclasses
 * supplying query to load a value on a miss. A Memcache service is created once per namespace and
 * shared through a static holder. A failed put or delete marks the instance and flushes the
 * namespace, and after that every later getService call clears the namespace again. A failed get
 * falls back to query.
 */
package com.vs.eva.gaelibrary.cache;

import com.eva.base.cache.Cache;
import com.eva.base.factory.DefaultHolder;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceException;
import com.google.appengine.api.memcache.MemcacheServiceFactory;

public abstract class GAECache<K, V> implements Cache<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GAECache.class.getName());

    /**
     * Shared by every GAECache subclass and instance, so two caches with the same namespace get
     * the same MemcacheService.
     */
    private static final CacheHolder cacheHolder = new CacheHolder();

    protected String namespace;

    /**
     * Set by a failed set, has or invalidate and never reset, so it stays true for the life of
     * this instance.
     */
    private boolean hasException;

    public GAECache(String namespace) {

        this.namespace = namespace;
    }
    
	@Override
	public String name() {
		return namespace;
	}
	
    /**
     * Loads the value for a miss; returning null means the value is absent, and null is never
     * stored.
     */
    protected abstract V query(K key);

    @SuppressWarnings("unchecked")
    @Override
    public V get(K key) {

        try {
            // Fetching memcache service from the namespace
            MemcacheService cache = getService(namespace);

            V value = (V) cache.get(key);

            if (value == null) {

                value = query(key);

                // Nulls are not cached, so a key with no backing value reaches query on every get.
                if (value != null) {
                    set(key, value);
                }
            }
            return value;

        } catch (MemcacheServiceException mse) {

            LOGGER.info("MemcacheService Failure - GET Operation for Key - " + key + " in to "
                    + this.getClass().getSimpleName() + " failed.", mse);
            // The value is returned without caching, so the store still answers while Memcache is
            // failing.
            return query(key);
        }
    }

    /**
     * Get the Memcache service from the namespace; clears it when an earlier cache operation failed
     */
    protected MemcacheService getService(String namespace) {

        // Created on first use for the namespace and reused afterwards.
        MemcacheService service = SingletonGenerator.getSingleton(cacheHolder, namespace, memcachenamespace -> {
            return MemcacheServiceFactory.getMemcacheService(memcachenamespace);
        });

        if (hasException) {

            service.clearAll();
        }

        return service;
    }

    @Override
    public void set(K key, V value) {

        try {
            MemcacheService cache = getService(namespace);

            // SET_ALWAYS overwrites any existing entry, and a null expiration keeps the entry
            // until Memcache evicts it.
            if (!cache.put(key, value, null, MemcacheService.SetPolicy.SET_ALWAYS)) {

                LOGGER.info("PUT Operation for Key - " + key + " in to " + this.getClass().getSimpleName()
                        + " failed.");
            }

        } catch (MemcacheServiceException mse) {

            LOGGER.info("MemcacheService Failure - PUT Operation for Key - " + key + " in to "
                    + this.getClass().getSimpleName() + " failed.", mse);

            hasException = true;

            flush();
        }
    }

    @Override
    public boolean has(K key) {

        try {
            MemcacheService cache = getService(namespace);

            if (cache == null) {
                return false;
            }

            return cache.contains(key);

        } catch (MemcacheServiceException mse) {

            LOGGER.info("MemcacheService Failure - Contains Operation for Key - " + key + " in "
                    + this.getClass().getSimpleName() + " failed.", mse);

            hasException = true;
            return false;
        }
    }

    @Override
    public void flush() {
    	// Dropping the holder entry first makes the following getService build a fresh service
    	// before it clears the namespace.
    	cacheHolder.invalidate(namespace);
    	getService(namespace).clearAll();
    }

    @Override
    public void invalidate(K key) {

        try {
            MemcacheService cache = getService(namespace);

            if (cache == null) {
                return;
            }
            cache.delete(key);

        } catch (MemcacheServiceException mse) {

            LOGGER.info("MemcacheService Failure - Contains Operation for Key - " + key + " in "
                    + this.getClass().getSimpleName() + " failed.", mse);

            hasException = true;

            flush();
        }
    }
    
    static class CacheHolder extends DefaultHolder<String, MemcacheService> {}
}
