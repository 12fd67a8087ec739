// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// no user is signed in.
package com.eva.base.exception;

public class UserNotAuthenticated extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public UserNotAuthenticated(String errorCode, Object... args) {
		super("USER_NOT_AUTHENTICATED", errorCode, null, args);
	}
}
