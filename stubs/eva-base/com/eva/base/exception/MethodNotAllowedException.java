// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the operation is not offered by this implementation.
package com.eva.base.exception;

public class MethodNotAllowedException extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public MethodNotAllowedException(String errorCode, Object... args) {
		super("METHOD_NOT_ALLOWED", errorCode, null, args);
	}
}
