// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a filter type that the store does not support.
package com.eva.base.exception;

public class UnSupportedFilter extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public UnSupportedFilter(String errorCode, Object... args) {
		super("UNSUPPORTED_FILTER", errorCode, null, args);
	}
}
