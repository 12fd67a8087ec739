// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the servlet context's init parameters, which the application puts here as its context starts.
package com.eva.base.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServletContextParamLoader {
	private static final ServletContextParamLoader INSTANCE = new ServletContextParamLoader();

	private final Map<String, String> params = new ConcurrentHashMap<>();

	private ServletContextParamLoader() {
	}

	public static ServletContextParamLoader getInstance() {
		return INSTANCE;
	}

	public void put(String name, String value) {
		params.put(name, value);
	}

	public String get(String name) {
		return params.get(name);
	}
}
