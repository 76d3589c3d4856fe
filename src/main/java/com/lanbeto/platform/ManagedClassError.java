/*
 * Unchecked Error thrown when a class or object is not Managed.
 */
package com.lanbeto.platform;

public class ManagedClassError
    extends Error
{
    public ManagedClassError()
    {
    }

    public ManagedClassError(String message)
    {
        super(message);
    }

    public static final long serialVersionUID = 1L;
}
