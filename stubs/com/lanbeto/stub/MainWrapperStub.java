/*
 * Stand-in for the native engine ("javaservice"): the shutdown trace native
 * of platform.MainWrapper prints its message.
 */
package com.lanbeto.stub;

public final class MainWrapperStub
{
    private MainWrapperStub()
    {
    }

    public static void _traceShutdownInfo(String message)
    {
        System.out.println(message);
    }
}
