/*
 * Unchecked exception with an optional message, so callers need not declare or catch it.
 */
package com.lanbeto.platform;

public class ObjectNotUniqueError extends RuntimeException
{
    public ObjectNotUniqueError() 
    {
        super();
    }
    
    public ObjectNotUniqueError(String message) 
    {
        super(message);
    }
    
    public static final long serialVersionUID = 1L;
}
