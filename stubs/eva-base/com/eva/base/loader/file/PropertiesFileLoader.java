// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the entries of a properties file on the class path (none when it is absent).
package com.eva.base.loader.file;

import com.eva.base.exception.InternalException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesFileLoader {
	private final Properties properties = new Properties();

	public PropertiesFileLoader(String resource) {
		try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
			if (stream != null) {
				properties.load(stream);
			}
		} catch (IOException e) {
			throw new InternalException("PROPERTIES_LOAD_FAILED", e, resource);
		}
	}

	public Object get(String key) {
		return properties.get(key);
	}
}
