/*
 * Stand-in for the native engine ("javaservice"): platform.Any's native,
 * which turns an object reference read from an Any into its Java object.
 */
package com.lanbeto.stub;

public final class AnyStub
{
    private AnyStub()
    {
    }

    public static Object _attachObject(byte[] objectRef)
    {
        return Engine.attach(objectRef);
    }
}
