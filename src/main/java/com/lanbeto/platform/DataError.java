/*
 * Unchecked error for marshalling failures; it extends Error, so catch blocks for Exception or
 * RuntimeException do not stop it.
 */
package com.lanbeto.platform;

/**
 * Error raised when data cannot be packed into or unpacked from its
 * marshalled form.
 */
public class DataError extends java.lang.Error
{
    public static final long serialVersionUID = 1L;

    public DataError(String message)
    {
        super(message);
    }

    public DataError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
