// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a logger that hands every call to slf4j; a trailing Throwable among the arguments is logged with its stack.
package com.eva.base.logger;

public class Logger {
	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public void debug(String message, Object... args) {
		delegate.debug(message, args);
	}

	public void info(String message, Object... args) {
		delegate.info(message, args);
	}

	public void warn(String message, Object... args) {
		delegate.warn(message, args);
	}

	public void error(String message, Object... args) {
		delegate.error(message, args);
	}
}
