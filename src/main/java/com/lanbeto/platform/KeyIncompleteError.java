/*
 * KeyError subtype for an incomplete key, with an optional message.
 */
package com.lanbeto.platform;

public class KeyIncompleteError
    extends KeyError
{
    public KeyIncompleteError()
    {
    }

    public KeyIncompleteError(String message)
    {
        super(message);
    }

    public static final long serialVersionUID = 1L;
}
