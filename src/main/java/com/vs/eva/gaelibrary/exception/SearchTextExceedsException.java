package com.vs.eva.gaelibrary.exception;

import com.eva.base.exception.BaseEvaException;

/**
 * An exception indicating that search text limit has been exceeded.
 */
public class SearchTextExceedsException extends BaseEvaException
{
	private static final long serialVersionUID = 6599223998408878477L;
	private static final String EXCEPTION_CODE = "DATABASE";
	/**
	 * Every constructor reports this error code; caller-supplied codes are never used.
	 */
	private static final String ERROR_CODE = "INVALID_SEARCH_TEXT_LENGTH";

	/**
	 * Creates an instance of the SearchTextExceedsException with the fixed error code.
	 * 
	 * @param errorCode
	 *            the error code (not used)
	 */
	public SearchTextExceedsException(String errorCode)
	{
		// errorCode is accepted but ignored.
		super(EXCEPTION_CODE, ERROR_CODE);
	}

	/**
	 * Creates an instance of the SearchTextExceedsException with error arguments
	 * 
	 * @param errorMessage
	 *            the error message
	 */
	public SearchTextExceedsException(Object... errorMessage)
	{
		// A single String binds to the (String) constructor and a single Throwable to the
		// (Throwable) one, so neither reaches these arguments.
		super(EXCEPTION_CODE, ERROR_CODE, errorMessage);
	}

	/**
	 * Creates an instance of the SearchTextExceedsException with the cause.
	 * 
	 * @param exception
	 *            the exception
	 */
	public SearchTextExceedsException(Throwable exception)
	{
		super(EXCEPTION_CODE, ERROR_CODE, exception);
	}

	/**
	 * Creates an instance of the SearchTextExceedsException with error message.
	 * 
	 * @param errorMessage
	 *            the error message
	 * @param exception
	 *            the exception
	 */
	public SearchTextExceedsException(String errorMessage, Throwable exception)
	{
		// The message and cause both travel as error arguments rather than as the exception cause.
		super(EXCEPTION_CODE, ERROR_CODE, new Object[]{errorMessage, exception});
	}
}
