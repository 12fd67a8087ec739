// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a task could not be queued or run.
package com.eva.base.exception;

public class TaskException extends BaseEvaException {
	private static final long serialVersionUID = 1L;

	public TaskException(String errorCode, Object... args) {
		super("TASK", errorCode, null, args);
	}

	public TaskException(String errorCode, Throwable cause, Object... args) {
		super("TASK", errorCode, cause, args);
	}
}
