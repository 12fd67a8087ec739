/*
 * Keeps application roles in a GAECache keyed by role name, filled from the JSON stored under the
 * configuration key "role" in the AppConfiguration cache. A miss on any key goes through query,
 * which parses the whole role list with getAllRoles and sets every role into the cache before
 * looking up the requested name, so one miss loads all roles. The configuration cache must already
 * be registered with CacheManager, because the constructors refuse to build without it.
 */
package com.vs.eva.gaelibrary.app.role;

import com.eva.base.authentication.UserRole;
import com.eva.base.cache.CacheManager;
import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;
import com.vs.eva.gaelibrary.cache.GAECache;

import java.util.List;

public class ApplicationRoleCache<T extends UserRole> extends GAECache<String, T> {
	
	private Logger LOGGER = LoggerFactory.getLogger(ApplicationRoleCache.class);

	public static final String NAME = "ApplicationRole";

	private AppConfigurationCache configCache;

	public ApplicationRoleCache() {
		// A null from this lookup reaches the null check in the other constructor and ends in
		// INITIALIZE_APP_CONFIG_CACHE_FIRST.
		this((AppConfigurationCache) CacheManager.getInstance().getCache("AppConfiguration"));
		LOGGER.debug("Invoked default contructor, constructing the cache using the default ApplicationRoleBL");
	}

	public ApplicationRoleCache(AppConfigurationCache configCache) {
		super(NAME);
		// Failing here keeps getAllRoles from reaching a null configCache on the first cache miss.
		if (null == configCache) {
			LOGGER.error("Initialize AppConfiguration cache before initializing menu and roles cache");
			throw new InternalException("INITIALIZE_APP_CONFIG_CACHE_FIRST");
		}
		this.configCache = configCache;
	}

	@Override
	protected T query(String key) {
		LOGGER.debug("Retrieving menu for the role::"+ key);
		// Each miss re-reads and re-parses the whole role list from configuration.
		List<T> roles = getAllRoles();
		if (null != roles) {
			for (T role : roles) {
				LOGGER.debug("Application configuration does not contains key about role", role.getRoleName());
				set(role.getRoleName(), role);
			}
		}
		LOGGER.info("Retrieved menu for the role {} is {}", key, null == roles ? 0 : roles.size());
		// A name that is not among the parsed roles, or a missing "role" record, gives null rather
		// than an error.
		return (has(key)) ? get(key) : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<T> getAllRoles() {
		// Returns null, not an empty list, when the key is absent, and query treats that as no
		// roles.
		String value = configCache.getAsString("role");
		if (value == null) {
			LOGGER.warn("Application configuration does not contains the record for the key 'role'");
			return null;
		}

		LOGGER.debug("Role Json read from the storage", value);
		// The JSON is parsed as GAEApplicationRole elements and returned under List<T> through a
		// raw cast, so the elements are GAEApplicationRole whatever T names.
		return (List) JsonUtil.fromJson(value, new TypeReference<List<GAEApplicationRole>>() {
		});
	}

}
