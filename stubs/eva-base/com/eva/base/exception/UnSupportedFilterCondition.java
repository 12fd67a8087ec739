// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a composite filter condition that the store does not support.
package com.eva.base.exception;

public class UnSupportedFilterCondition extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public UnSupportedFilterCondition(String errorCode, Object... args) {
		super("UNSUPPORTED_FILTER_CONDITION", errorCode, null, args);
	}
}
