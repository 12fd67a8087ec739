// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// one failed check: its code, the field it concerns and the values it names.
package com.eva.base.exception;

import java.io.Serializable;

public class ValidationError implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String code;
	private final String field;
	private final Object[] args;

	public ValidationError(String code, String field, Object... args) {
		this.code = code;
		this.field = field;
		this.args = args;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code + "(" + field + ")";
	}
}
