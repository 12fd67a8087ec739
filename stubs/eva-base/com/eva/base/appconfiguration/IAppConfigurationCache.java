// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the cache of configuration values by key.
package com.eva.base.appconfiguration;

import com.eva.base.cache.Cache;

public interface IAppConfigurationCache extends Cache<String, Object> {

	String getAsString(String key);
}
