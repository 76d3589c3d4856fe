/*
 * Stand-in for the native engine ("javaservice"): the trace service natives
 * of platform.instrument.Transformer. Debug messages are printed only with
 * -Dcom.lanbeto.stub.debugTrace=true.
 */
package com.lanbeto.stub;

public final class TransformerStub
{
    private TransformerStub()
    {
    }

    public static void _traceMsgDebug(String fileName, int lineNumber, String message)
    {
        System.out.println("[debug] " + fileName + ":" + lineNumber + " " + message);
    }

    public static void _traceMsgInfo(String message)
    {
        System.out.println(message);
    }

    public static void _traceMsgWarning(String message)
    {
        System.err.println("[warning] " + message);
    }

    public static boolean isDebugTraceEnabled()
    {
        return Boolean.getBoolean("com.lanbeto.stub.debugTrace");
    }
}
