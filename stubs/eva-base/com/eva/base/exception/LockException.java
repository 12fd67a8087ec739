// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a lock could not be taken.
package com.eva.base.exception;

public class LockException extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public LockException(String errorCode, Object... args) {
		super("LOCK", errorCode, null, args);
	}
}
