package com.vs.eva.gaelibrary.exception;

import com.eva.base.exception.BaseEvaException;

/**
 * An exception indicating an invalid input has been passed.
 * <p>
 * This exception is typically used when a method or function receives an argument that does not
 * meet the expected criteria. It signals that the input provided is not valid and more or different
 * arguments are expected.
 */	
public class InvalidArgumentException extends BaseEvaException 
{
    private static final long serialVersionUID = 7897130884744280318L;
    
    private static final String INVALID_ARG_CODE = "INVALID_ARGUMENT";

    public InvalidArgumentException()
    {
        super(INVALID_ARG_CODE);
    }

    public InvalidArgumentException(String errorCode)
    {
        super(INVALID_ARG_CODE, errorCode);
    }
    
    /**
     * This is the only constructor that replaces INVALID_ARGUMENT as the exception code.
     */
    public InvalidArgumentException(String exceptionCode, String errorCode)
    {
        super(exceptionCode, errorCode);
    }
    
    /**
     * Java prefers fixed-arity overloads, so a lone String binds to the (String) constructor and a
     * String with a Throwable binds to the (String, Throwable) one, never to this.
     */
    public InvalidArgumentException(String errorCode, Object... errorargs)
    {
        super(INVALID_ARG_CODE, errorCode, errorargs);
    }

	public InvalidArgumentException(String errorCode, Throwable exception)
    {
        super(INVALID_ARG_CODE, errorCode, exception);
    }

}
