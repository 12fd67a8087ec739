/*
 * Signals a failed Firestore initialization as a BaseEvaException, and every constructor except
 * the two-string one passes FIRESTORE_INITIALIZATION_FAILED as the exception code.
 */
package com.vs.eva.gaelibrary.exception;

import com.eva.base.exception.BaseEvaException;

/**
 * An exception indicating an issues occurred during the Firestore initialization process.
 */
public class FirestoreInitializationException extends BaseEvaException 
{
	private static final long serialVersionUID = 7897130884744280318L;
	
	private static final String FIRESTORE_INITIALIZATION_FAILED = "FIRESTORE_INITIALIZATION_FAILED";

	public FirestoreInitializationException()
    {
        super(FIRESTORE_INITIALIZATION_FAILED);
    }

    public FirestoreInitializationException(String errorCode)
    {
        super(FIRESTORE_INITIALIZATION_FAILED, errorCode);
    }
    
    /**
     * This is the only constructor that lets the caller set the exception code, and its first
     * argument is passed through unchanged as that code.
     */
    public FirestoreInitializationException(String exceptionCode, String errorCode)
    {
        super(exceptionCode, errorCode);
    }

	public FirestoreInitializationException(String errorCode, Throwable exception)
    {
        super(FIRESTORE_INITIALIZATION_FAILED, errorCode, exception);
    }

}
