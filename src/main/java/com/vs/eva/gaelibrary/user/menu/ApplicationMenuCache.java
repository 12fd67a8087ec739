package com.vs.eva.gaelibrary.user.menu;

import com.eva.base.cache.CacheManager;
import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;
import com.vs.eva.gaelibrary.cache.GAECache;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The complete collection of menu is read from AppConfiguration cache.
 * 
 * During read the collection is set back to this cache for subsequent access.
 * 
 * Next use of get method will invoke the query method and query method use {@link AppConfigurationCache}
 * to load the menu to the memory.
 *
 */
public class ApplicationMenuCache<T extends GAEApplicationMenu> extends GAECache<Long, T> {
	private Logger LOGGER = LoggerFactory.getLogger(ApplicationMenuCache.class);

	public static final String NAME = "ApplicationMenu";

	private AppConfigurationCache configCache;

	public ApplicationMenuCache() {
		// The "AppConfiguration" cache must be registered in CacheManager first; otherwise the
		// other constructor throws.
		this((AppConfigurationCache) CacheManager.getInstance().getCache("AppConfiguration"));
		LOGGER.debug("Invoked default contructor, constructing the cache using the default AppConfigurationCache");
	}

	public ApplicationMenuCache(AppConfigurationCache configCache) {
		super(NAME);
		if (null == configCache) {
			LOGGER.error("Initialize AppConfiguration cache before initializing menu and roles cache");
			throw new InternalException("INITIALIZE_APP_CONFIG_CACHE_FIRST");
		}
		this.configCache = configCache;
	}

	@Override
	protected T query(Long key) {
		LOGGER.debug("Retrieving menu for the role::" + key);
		// A miss for one key loads every menu from configuration and caches all of them, so later
		// lookups for other ids are served from the cache.
		List<T> menus = getAllMenus();
		if (null != menus) {
			for (T menu : menus) {
				LOGGER.debug("Application configuration does not contains key about role", menu.getDisplayName());
				set((long) menu.getId().intValue(), menu);
			}
			LOGGER.info("Retrieved menu for the role {} is {}", key, menus.size());
		} else {
			LOGGER.info("Menu is not available for the id {}", key);
		}
		// Returns null when the key is not among the loaded menus.
		return has(key) ? get(key) : null;
	}

	public List<T> getAllMenus() {
		String value = configCache.getAsString("menu");
		// A missing or empty "menu" setting yields null, not an empty list.
		if (StringUtils.isEmpty(value)) {
			LOGGER.debug("Application configuration does not contains record for the key 'menu'");
			return null;
		}
		LOGGER.debug("Role Json read from the storage", value);
		// Elements are built as GAEApplicationMenu whatever T is; the cast to List<T> is
		// unchecked.
		return (List) JsonUtil.fromJson(value, new TypeReference<List<GAEApplicationMenu>>() {
		});
	}

}
