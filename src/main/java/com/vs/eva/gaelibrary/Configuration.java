/*
 * Creates one properties loader over configuration.properties when the class is initialized, and
 * hands that same shared instance to every caller.
 */
package com.vs.eva.gaelibrary;

import com.eva.base.loader.file.PropertiesFileLoader;

public class Configuration {
	private static PropertiesFileLoader loader;

	static {
		loader = new PropertiesFileLoader("configuration.properties");
	}

	public static PropertiesFileLoader getConfigurationLoader() {
		return loader;
	}
}
