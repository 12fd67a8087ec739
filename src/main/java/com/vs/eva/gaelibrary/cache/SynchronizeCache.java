package com.vs.eva.gaelibrary.cache;

import com.eva.base.exception.LockException;
import com.eva.base.exception.UnSupportedOperator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.vs.eva.gaelibrary.base.GaeErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * This cache purely introduced only for synchronizing the activity within the instance and across instances
 */
public class SynchronizeCache extends GAECache<Object, Boolean> {
    
    private Logger	LOGGER			= LoggerFactory.getLogger(SynchronizeCache.class);
    
    private static final Map<Object, Long>	  synchronizeMap  = Collections.synchronizedMap(new HashMap<Object, Long>());
 
    public static final String NAME = "Synchronize";
    
    public SynchronizeCache() {
	
	super(NAME);
	
	this.LOGGER.debug("Constructed synchronize cache");
    }
    
 
    @Override
    public Boolean get(Object key) {
	
	// get acquires the lock with no time limit instead of reading a stored value.
	return this.lock(key);
    }
 
    
    /**
     * Applies lock to the given key in to a synchronized map and also in to cache
     * 
     */
    public Boolean lock(Object key, long timeout) {
	
	this.LOGGER.debug("Retrieving synchronize for the key::" + Objects.toString(key, "")); 

	// For each instance, it maintains its own synchronized map and applies the lock within its instance's memory
	lockLocalMap(key, timeout);
	
	// Apply lock to the cache to synchronize across all the instances, if its not applied. A
	// timeout there drops the local entry again, so other threads here are not kept waiting.
	try {
	    lockCache(key, timeout);
	} catch (LockException e) {
	    synchronizeMap.remove(key);
	    throw e;
	}
	
	// After lockCache the lock entry normally exists, so true is expected. False means the
	// entry was evicted or the contains call failed.
	if (has(key)) {
	    return true;
	}
	
	return false;

    } 
    
    @Override
    /**
     * Not supported for synchronize cache
     */
    protected Boolean query(Object key) {
	throw new UnSupportedOperator(GaeErrorCode.QUERY_LOCK_NOT_ALLOWED, new Object[]{key});
    }

    /**
     * Applies lock to the given key in to a synchronized map and also in to cache
     */
    public Boolean lock(Object key) {
	// A timeout of -1 waits without limit in both the local map and Memcache.
	return lock(key, -1);
    }

    /**
     * Release the lock from the given key in to a synchronized map and also in the cache
     */
    public void release(Object key) {
	// Removes both the local entry and the Memcache key, so the next add creates it again.
	this.invalidate(key);
    }
    
    @Override
    public void flush() {

	synchronizeMap.clear();
	
	super.flush();
    }
    
    @Override
    public void invalidate(Object key) {

	synchronizeMap.remove(key);
	
	super.invalidate(key);
    }
    
    /**
     * Applies the lock in this instance's memory. A lock held for more than an hour is taken over; a timeout of -1
     * waits without limit, otherwise a LockException is thrown once the timeout has passed.
     */
    private void lockLocalMap(Object key, long timeout) {
	
	// Deadline in milliseconds: a timeout of 2000 at time T gives T+2000. A timeout of -1 becomes
	// Long.MAX_VALUE, so the deadline check never fires.
	long time = System.currentTimeMillis()+timeout;
	
	if (timeout == -1) {
	    time = Long.MAX_VALUE;
	}
	Long lockTime = synchronizeMap.get(key);
	
	long oneHour = TimeUnit.HOURS.toMillis(1);

	while (lockTime != null) {
	    try {
		TimeUnit.MILLISECONDS.sleep(50);
		if (System.currentTimeMillis() > time) {

		    // The timeout is reported in whole seconds, so 2500 ms shows as 2.
		    throw new LockException(GaeErrorCode.LOCK_WAIT_TIMEOUT, new Object[]{key, TimeUnit.MILLISECONDS.toSeconds(timeout)});
		}
	    } catch (InterruptedException e) {
		// An interrupt is swallowed and the wait continues.
		this.LOGGER.info("Error making the thread to sleep for 5 seconds");
	    }
	    lockTime = synchronizeMap.get(key);
	    // An entry older than one hour is treated as abandoned and overwritten.
	    if (null != lockTime && lockTime+oneHour < System.currentTimeMillis()) {
		break;
	    }
	}
	
	synchronizeMap.put(key, System.currentTimeMillis());
    }
    
    /**
     * Give timeout less than the cache expiration time to avoid infinite loop hang for ever
     */
    private void lockCache(Object key, long timeout) {

	// NAME equals this cache's namespace, so release and flush act on these same entries.
	MemcacheService cache = getService(NAME);
	
	long time = System.currentTimeMillis()+timeout;
	
	if (timeout == -1 ) {
	    time = Long.MAX_VALUE;
	}
	
	// Only the caller whose add creates the key holds the lock; the others wait until release
	// deletes the key. The key expires after an hour, as a local entry is taken over, so a holder
	// that never releases does not block the other instances for ever.
	while (!cache.put(key, 1L, Expiration.byDeltaSeconds((int) TimeUnit.HOURS.toSeconds(1)), MemcacheService.SetPolicy.ADD_ONLY_IF_NOT_PRESENT)) {
	    try {
		TimeUnit.MILLISECONDS.sleep(100);
		
		if (System.currentTimeMillis() > time) {
		    throw new LockException(GaeErrorCode.LOCK_WAIT_TIMEOUT, new Object[]{key, TimeUnit.MILLISECONDS.toSeconds(timeout)});
		}
	    } catch (InterruptedException e) {
		this.LOGGER.info("Error making the thread to sleep for 5 seconds");
	    }
	}
    }
    

}
