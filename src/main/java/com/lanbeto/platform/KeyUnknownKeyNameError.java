package com.lanbeto.platform;

public class KeyUnknownKeyNameError
    extends KeyError
{
    public KeyUnknownKeyNameError()
    {
    }

    public KeyUnknownKeyNameError(String message)
    {
        super(message);
    }

    /**
     * Fixed serialization version; changing it breaks reading previously serialized instances.
     */
    public static final long serialVersionUID = 1L;
}
