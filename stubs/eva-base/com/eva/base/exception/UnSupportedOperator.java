// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// an operation or filter operator that the store does not support.
package com.eva.base.exception;

public class UnSupportedOperator extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public UnSupportedOperator(String errorCode, Object... args) {
		super("UNSUPPORTED_OPERATOR", errorCode, null, args);
	}
}
