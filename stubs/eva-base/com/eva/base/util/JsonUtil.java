// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// JSON through Jackson; a text that does not parse gives null.
package com.eva.base.util;

import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class JsonUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtil.class);
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JsonUtil() {
	}

	public static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new InternalException("JSON_CONVERSION_FAILED", e);
		}
	}

	public static <T> T fromJson(String json, TypeReference<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			LOGGER.error("Error parsing the json", e);
			return null;
		}
	}

	public static <T> T fromJson(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			LOGGER.error("Error parsing the json", e);
			return null;
		}
	}

	public static <T> T fromStream(InputStream stream, TypeReference<T> type) {
		try {
			return MAPPER.readValue(stream, type);
		} catch (IOException e) {
			LOGGER.error("Error parsing the json stream", e);
			return null;
		}
	}
}
