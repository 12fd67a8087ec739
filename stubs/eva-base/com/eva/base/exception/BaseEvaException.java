// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the root of the framework's unchecked exceptions; the message gives the exception code (the kind, which the subclass names),
// an error code and its arguments.
package com.eva.base.exception;

import java.util.Arrays;

public class BaseEvaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final Object[] args;

	public BaseEvaException(String exceptionCode) {
		this(exceptionCode, exceptionCode);
	}

	public BaseEvaException(String exceptionCode, String errorCode, Object... args) {
		this(exceptionCode, errorCode, null, args);
	}

	public BaseEvaException(String exceptionCode, String errorCode, Throwable cause) {
		this(exceptionCode, errorCode, cause, new Object[0]);
	}

	protected BaseEvaException(String exceptionCode, String errorCode, Throwable cause, Object[] args) {
		super(exceptionCode + " " + errorCode + (args == null || args.length == 0 ? "" : " " + Arrays.toString(args)), cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getArgs() {
		return args;
	}
}
