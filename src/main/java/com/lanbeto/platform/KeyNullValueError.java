/*
 * KeyError subtype for a null key value, with an optional message.
 */
package com.lanbeto.platform;

public class KeyNullValueError
    extends KeyError
{
    public KeyNullValueError()
    {
    }

    public KeyNullValueError(String message)
    {
        super(message);
    }

    public static final long serialVersionUID = 1L;
}
