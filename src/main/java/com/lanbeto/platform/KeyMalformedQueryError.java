/*
 * KeyError subtype for a malformed key query, with an optional message.
 */
package com.lanbeto.platform;

public class KeyMalformedQueryError
    extends KeyError
{
    public KeyMalformedQueryError()
    {
    }

    public KeyMalformedQueryError(String message)
    {
        super(message);
    }

    public static final long serialVersionUID = 1L;
}
