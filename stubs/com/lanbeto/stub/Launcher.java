/*
 * Stand-in for the native engine ("javaservice"): the launcher main of the
 * start. Under the stand-in's agent (see Agent), it hands the application's
 * main class, or a jar whose manifest names Main-Class, and its arguments to
 * MainWrapper.invokeMain, as the engine does, then ends the process with the
 * status the engine would.
 */
package com.lanbeto.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class Launcher
{
    public static void main(String[] args) throws Throwable
    {
        if (args.length == 0)
        {
            System.err.println("usage: Launcher <main class | application jar> [arguments]");
            System.exit(2);
        }
        Method invokeMain = Class.forName("com.lanbeto.platform.MainWrapper")
            .getDeclaredMethod("invokeMain", String.class, String[].class);
        invokeMain.setAccessible(true);
        try
        {
            invokeMain.invoke(null, args[0], Arrays.copyOfRange(args, 1, args.length));
        }
        catch (InvocationTargetException ex)
        {
            throw ex.getCause();
        }
    }
}
