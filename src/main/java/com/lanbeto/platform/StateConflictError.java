package com.lanbeto.platform;

/**
 * Thrown when the Transaction Manager is asked to attempt an illegal state transition.
 */
public class StateConflictError extends java.lang.Error
{
	/**
	 * Fixed serial version for this serializable Error.
	 */
	public static final long serialVersionUID = 1L;
	
	/**
	 * Constructor - create a StateConflictError.
	 */
	public StateConflictError()
	{
	}

	/**
	 * Constructor - create a StateConflictError with a detail message.
	 * @param message Detailed message describing the cause of the error
	 */
	public StateConflictError(String message)
	{
		super(message);
	}

}
