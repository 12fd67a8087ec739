// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// makes the slf4j-backed Logger for a class or a name.
package com.eva.base.logger;

public final class LoggerFactory {
	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(name));
	}
}
