/*
 * KeyError subtype for an illegal key type, with an optional message.
 */
package com.lanbeto.platform;

public class KeyIllegalKeyTypeError
    extends KeyError
{
    public KeyIllegalKeyTypeError()
    {
    }

    public KeyIllegalKeyTypeError(String message)
    {
        super(message);
    }

    public static final long serialVersionUID = 1L;
}
