// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// an unexpected failure inside the framework or the library.
package com.eva.base.exception;

public class InternalException extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public InternalException(String errorCode, Object... args) {
		super("INTERNAL", errorCode, null, args);
	}

	public InternalException(String errorCode, Throwable cause, Object... args) {
		super("INTERNAL", errorCode, cause, args);
	}
}
