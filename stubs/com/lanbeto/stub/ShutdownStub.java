/*
 * Stand-in for the native engine ("javaservice"): platform.Shutdown's exit,
 * which replaces System.exit in the application. It aborts the calling
 * thread's transaction, if any, runs the application's shutdown hooks, then
 * ends the process with the status.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.Shutdown;

public final class ShutdownStub
{
    private static final int ROLLBACK = 2;

    static volatile boolean s_stopping;

    private ShutdownStub()
    {
    }

    public static void exit(int status)
    {
        s_stopping = true;
        try
        {
            TransactionStub.abort(ROLLBACK);
            Engine.call(null, Shutdown.class, "callShutdownHooks");
        }
        finally
        {
            System.out.flush();
            System.err.flush();
            Runtime.getRuntime().halt(status);
        }
    }
}
