/*
 * Maps namespace strings to MemcacheService instances through DefaultHolder and adds nothing of
 * its own.
 */
package com.vs.eva.gaelibrary.cache;

import com.eva.base.factory.DefaultHolder;
import com.google.appengine.api.memcache.MemcacheService;

public class CacheHolder extends DefaultHolder<String, MemcacheService> {
	
	
}
