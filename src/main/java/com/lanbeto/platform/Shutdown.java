/*
 * Registers, at class load, a JVM shutdown hook that deletes in one transaction every managed
 * object queued through deleteOnExit, skipping those ManagedObject.isEmpty reports as empty.
 * callShutdownHooks runs the JDK's application shutdown hooks directly through reflection. exit
 * passes the status to the native exit.
 */
package com.lanbeto.platform;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Shutdown
{
    /**
     * A concurrent set, so threads can register objects while the hook iterates.
     */
    private static final Set<Object> m_cleanup =
        ConcurrentHashMap.newKeySet();
    static
    {
        Runtime.getRuntime().addShutdownHook(
            new Thread(() -> {
                // All deletes run in one Transaction, so execute retries them together after a
                // deadlock.
                new Transaction(
                    "javaservice shutdown hook")
                {
                    @Override
                    protected void run()
                    {
                        cleanupHash();
                    }
                }.execute();
            })
        );

    }

    public static void deleteOnExit(Object obj)
    {
        assert ManagedObject.isManaged(obj);
        // A set, so an object registered twice is deleted once.
        m_cleanup.add(obj);
    }

    private static void cleanupHash()
    {
        for (Object obj : m_cleanup)
        {
            if (!ManagedObject.isEmpty(obj))
            {
                ManagedObject.delete(obj);
            }
        }
    }

    // Runs the application's shutdown hooks directly.
    private static void callShutdownHooks() throws Throwable
    {
        // Set the name so it is clear in the log what is happening.
        Thread.currentThread().setName("shutdown");

        try
        {
            // Get the shutdown class.
            Class<?> klass = getApplicationShutdownClass("java.lang.ApplicationShutdownHooks");

            // Get its runHooks method
            Method method = getShutdownMethod(klass, "runHooks");

            // runHooks is not public, so access is forced; invoke(null) works because it is
            // static.
            method.setAccessible(true);
            method.invoke(null);
            return;
        }
        catch(Exception ex)
        {
            // An InvocationTargetException carries the hook's own throwable as its cause, which is
            // rethrown unwrapped. The RuntimeExceptions thrown by the lookup helpers have no
            // cause, so they end up wrapped as "Unknown exception running shutdown hooks".
            Throwable cause = ex.getCause();
            if (cause != null)
            {
                throw cause;
            }
            else
            {
                String description = "Unknown exception running shutdown hooks";
                RuntimeException reThrow = new RuntimeException(description, ex);
                throw reThrow;
            }
        }
    }

    private static Class<?> getApplicationShutdownClass(String className)
    {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        try
        {
            return classLoader.loadClass(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new RuntimeException("class " + className + " not found");
        }
    }

    private static Method getShutdownMethod(Class<?> appShutdownClass, String methodName)
    {
        try
        {
            return appShutdownClass.getDeclaredMethod(methodName);
        }
        catch (NoSuchMethodException ex)
        {
            throw new RuntimeException("run method not found");
        }
    }

    /**
     * The Runtime argument is not used; only the status reaches the native exit.
     */
    public static final void exit(final Runtime runtime, final int status)
    {
    	exit(status);
    }

    public static final native void exit(int status);
}
