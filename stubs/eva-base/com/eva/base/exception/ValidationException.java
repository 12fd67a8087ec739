// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a failed validation that gathers every ValidationError found.
package com.eva.base.exception;

import java.util.ArrayList;
import java.util.List;

public class ValidationException extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	private final List<ValidationError> errors = new ArrayList<>();

	public ValidationException(String errorCode, Object... args) {
		super("VALIDATION", errorCode, null, args);
	}

	public void addError(ValidationError error) {
		errors.add(error);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public List<ValidationError> getErrors() {
		return errors;
	}

	@Override
	public String getMessage() {
		return super.getMessage() + " " + errors;
	}
}
