/*
 * KeyError subtype for an illegal key field, with an optional message.
 */
package com.lanbeto.platform;

public class KeyIllegalFieldError
    extends KeyError
{
    public KeyIllegalFieldError()
    {
    }

    public KeyIllegalFieldError(String message)
    {
        super(message);
    }

    public static final long serialVersionUID = 1L;
}
