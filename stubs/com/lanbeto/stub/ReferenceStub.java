/*
 * Stand-in for the native engine ("javaservice"): the natives of
 * platform.Reference, which keeps the values of @ByReference fields.
 */
package com.lanbeto.stub;

public final class ReferenceStub
{
    private ReferenceStub()
    {
    }

    public static boolean _isStopping()
    {
        return ShutdownStub.s_stopping;
    }

    public static boolean _objectExists(byte[] objectRef)
    {
        return Engine.find(objectRef) != null;
    }
}
