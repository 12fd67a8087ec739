package com.vs.eva.gaelibrary.app.configuration;

import com.eva.base.exception.InternalException;
import com.eva.base.loader.stream.StreamConfigLoader;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON array of configuration entries from an input stream and indexes them by their key.
 * GAEAppConfigurationBL builds one of these over a Cloud Storage stream and reads the entries back
 * through keys and get.
 */
public class ConfigStreamConfigLoader extends StreamConfigLoader<String, GAEAppConfiguration> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigStreamConfigLoader.class);

	public ConfigStreamConfigLoader(InputStream stream) {
		super(stream);
	}

	protected Map<String, GAEAppConfiguration> parse(InputStream stream) {
		LOGGER.info("Reading Json from the stream");
		List<GAEAppConfiguration> configMap = JsonUtil.fromStream(stream,
				new TypeReference<List<GAEAppConfiguration>>() {
				});

		// A stream that yields no list fails with an InternalException instead of producing an
		// empty map.
		if (null == configMap) {
			LOGGER.error("Error Reading the json from the stream");
			throw new InternalException("JSON_STREAM_LOADER_FAILED");
		}

		Map<String, GAEAppConfiguration> menus = new HashMap<>();
		for (GAEAppConfiguration applicationConfig : configMap) {
			String key = applicationConfig.getKey();
			// A repeated key aborts the whole parse and reports the key together with the second
			// entry, so a later entry never silently replaces an earlier one.
			if (menus.containsKey(key)) {
				throw new InternalException("DUPLICATE_CONFIG_KEY", new Object[] { key, applicationConfig });
			}
			menus.put(key, applicationConfig);
		}
		return menus;
	}

}
