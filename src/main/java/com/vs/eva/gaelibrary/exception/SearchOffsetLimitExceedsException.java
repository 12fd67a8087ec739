package com.vs.eva.gaelibrary.exception;

import com.eva.base.exception.BaseEvaException;

/**
 * An exception indicating that search offset or limit has been exceeded.
 */
public class SearchOffsetLimitExceedsException extends BaseEvaException
{
	private static final long serialVersionUID = 6044309555896821794L;
	/**
	 * Every constructor uses DATABASE as the exception code; only the error code varies.
	 */
	private static final String EXCEPTION_CODE = "DATABASE";

	/**
	 * Creates an instance of the SearchOffsetLimitExceedsException with error code.
	 * 
	 * @param errorCode
	 *            the error code
	 */
	public SearchOffsetLimitExceedsException(String errorCode)
	{
		super(EXCEPTION_CODE, errorCode);
	}

	/**
	 * Creates an instance of the SearchOffsetLimitExceedsException with error code and error message
	 * 
	 * @param errorCode
	 *            the error code
	 * @param errorMessage
	 *            the error message
	 */
	public SearchOffsetLimitExceedsException(String errorCode, String... errorMessage)
	{
		// A lone errorCode binds to the (String) constructor, because Java picks fixed arity over
		// an empty varargs array.
		super(EXCEPTION_CODE, errorCode, errorMessage);
	}

	/**
	 * Creates an instance of the SearchOffsetLimitExceedsException with error code.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param exception
	 *            the exception
	 */
	public SearchOffsetLimitExceedsException(String errorCode, Throwable exception)
	{
		super(EXCEPTION_CODE, errorCode, exception);
	}

	/**
	 * Creates an instance of the SearchOffsetLimitExceedsException with error code and error message.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param errorMessage
	 *            the error message
	 * @param exception
	 *            the exception
	 */
	public SearchOffsetLimitExceedsException(String errorCode, String errorMessage, Throwable exception)
	{
		// The message and cause are passed together as error arguments, not as the exception cause
		// used by the (String, Throwable) form.
		super(EXCEPTION_CODE, errorCode, new Object[]{errorMessage, exception});
	}
}
