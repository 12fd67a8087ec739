/*
 * Serves application configuration values by key from a GAECache named "AppConfiguration". Values
 * are looked up through a configuration business-logic object: query fetches the row whose "key"
 * field matches and yields its value. The typed getters read through the inherited get and convert
 * the result, and an absent value stays null in each getter.
 */
package com.vs.eva.gaelibrary.app.configuration;

import com.eva.base.appconfiguration.AppConfiguration;
import com.eva.base.appconfiguration.IAppConfigurationCache;
import com.eva.base.appconfiguration.IBaseAppConfigurationBL;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.util.NumberUtils;
import com.vs.eva.gaelibrary.cache.GAECache;

import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;

public class AppConfigurationCache extends GAECache<String, Object> implements IAppConfigurationCache {

	private Logger LOGGER = LoggerFactory.getLogger(AppConfigurationCache.class);
	
	private IBaseAppConfigurationBL<? extends GAEAppConfiguration> configBL;
	/**
	 * With no argument, the cache builds its own GAEAppConfigurationBL over GAEAppConfiguration;
	 * the debug line can only follow the this call, which Java requires to come first.
	 */
	public AppConfigurationCache() {
		this(new GAEAppConfigurationBL<GAEAppConfiguration>(GAEAppConfiguration.class));
		LOGGER.debug("Invoked default contructor, constructing the cache using the default GAEAppConfigurationBL");
	}

	public AppConfigurationCache(IGAEAppConfigurationBL<? extends GAEAppConfiguration> configBL) {
		super("AppConfiguration");
		this.configBL = configBL;
	}

	@Override
	protected Object query(String key) {
		LOGGER.debug("Retrieving configuration for the key::"+key);
		AppConfiguration configuration = configBL.getByField("key", key);
		// A key with no row yields null instead of an exception.
		if(null == configuration) {
			LOGGER.info("configuration is not available for the key::"+key);
			return null;
		}
		return configuration.getValue();
	}
	
	@Override
	public String getAsString(String key) {
		Object object = get(key);
		// The null default keeps an absent value null instead of turning it into the text "null".
		return Objects.toString(object, null);
	}
	
	public Long getAsLong(String key) {
		Object object = get(key);
		if(null == object) {
			return null;
		}
		return NumberUtils.toLong(object);
	}
	
	public Boolean getAsBoolean(String key) {
		String object = getAsString(key);
		if(null == object) {
			return null;
		}
		// Conversion follows commons-lang3: "yes" gives TRUE, "off" gives FALSE, and an
		// unrecognised text such as "maybe" gives null.
		return BooleanUtils.toBooleanObject(object);
	}
}
