package com.lanbeto.platform;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

//
// Runs the application's main method and, once it returns,
// waits for the remaining non-daemon application threads
// to exit.
//
class MainWrapper
{
    /**
     * The thread name matters: filterThread skips "main", so this thread never counts as an
     * application thread while waiting.
     */
    public static void invokeMain(String mainClassName, String args[])
        throws Throwable
    {
        // Name the calling thread "main"
        Thread.currentThread().setName("main");

        // Use the system class loader as the context class loader
        Thread.currentThread().setContextClassLoader
            (ClassLoader.getSystemClassLoader());

        // Must follow the context class loader change, because the main class is loaded with that
        // loader. Lookup failures throw here, before any thread waiting.
        Method mainMethod = getMainMethod(mainClassName);

        // Allow invoking main even if its class is not accessible.
        mainMethod.setAccessible(true);

        Exception exception = null;

        // Call the application main, capturing any exception.
        try
        {
            // Inside the try, so an audit failure is treated like a failure of main. It has no
            // cause, so with no other threads it is rethrown wrapped as "Unknown exception in
            // main".
            systemPropertyAudit();
            
            // Reflection wraps anything main throws, Errors included, in
            // InvocationTargetException; the original is its cause.
            mainMethod.invoke(null, new Object[] {args});
        }
        catch (Exception ex)
        {
            exception = ex;
        }

        returnFromMain(exception);
    }
                
    private static void systemPropertyAudit()
    {
        // Fail startup if the deployment audit reported an error.
        String auditError = System.getProperty("com.lanbeto.platform.deployAuditFailure");
        if (auditError != null)
        {
            throw new RuntimeException(auditError);
        }
    }
    
    // Traces how main exited and waits for application threads
    private static void returnFromMain(Exception ex)
        throws Throwable
    {
        Reference.terminate();

        if (ex != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            String stackTrace = sw.toString();

            Throwable cause = ex.getCause();

            // A ThreadDeath cause is traced as a shutdown message without a stack trace, but it is
            // still rethrown below.
            if (cause instanceof ThreadDeath)
            {
                _traceShutdownInfo("Main exited: JVM shutting down, no further transactions allowed.");
            }
            else
            {
                _traceShutdownInfo("Main exited with exception:\n" + stackTrace);
            }
        }
        else
        {
            _traceShutdownInfo("Main exited normally.");
        }

        //
        // No application threads left: rethrow the failure of
        // main, if any, right away.
        //
        if (! applicationThreadsExist())
        {
            if (ex != null)
            {
                Throwable cause = ex.getCause();
                if (cause != null)
                {
                    throw cause;
                }
                else
                {
                    String description = "Unknown exception in main";
                    RuntimeException reThrow = new RuntimeException(description, ex);
                    throw reThrow;
                }
            }
            else
            {
                return;
            }
        }

        _traceShutdownInfo("Waiting for non-daemon threads to exit.");
        
        // Threads are dumped only on the first pass, not every two seconds.
        boolean dumpThreads = true;
        
        while (applicationThreadsExist())
        {
            if (dumpThreads)
            {
                dumpNonDaemonThreads();
                dumpThreads = false;
            }
            try
            {
                // Interrupts are ignored, so this loop ends only when the application threads have
                // exited.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                // deliberately ignored
            }
        }

        _traceShutdownInfo("Non-daemon threads have exited.");
        
        // At this point all non-daemon threads have exited but
        // we want to raise the exception trapped from main
        if (ex != null)
        {
            // After waiting, the failure is wrapped rather than thrown as the original cause.
            throw new RuntimeException("Non-daemon threads have exited. RuntimeException thrown because main exited earlier due to an exception.", ex);
        }
    }

    /**
     * Returns true for threads that never count as application threads. Matching is
     * case-sensitive, and "runtime " needs the trailing space.
     */
    private static boolean filterThread(String name)
    {
        // Ignore any RMI reaper thread
        if (name.startsWith("RMI Reaper"))
        {
            return true;
        }

        // Ignore anything created by the runtime
        if (name.startsWith("runtime "))
        {
            return true;
        }

        // Ignore main, since that is us
        if (name.equals("main"))
        {
            return true;
        }

        // Everything else is an application thread
        return false;
    }

    private static ThreadMXBean threadMXBean =
        ManagementFactory.getThreadMXBean();
    
    /**
     * Example: 4 live threads, 2 of them daemon, plus non-daemon "main" and "runtime x": 4 - 2 =
     * 2, which is not greater than 2, so this returns false.
     */
    private static boolean applicationThreadsExist()
    {
        // Return true if application threads exist
        
        int threadCount = threadMXBean.getThreadCount();
        int daemonCount = threadMXBean.getDaemonThreadCount();
        assert threadCount >= daemonCount;

        // Thread info is fetched only when there are non-daemon threads at all.
        if (threadCount > daemonCount)
        {
            long[] ids = threadMXBean.getAllThreadIds();
            ThreadInfo[] threads = threadMXBean.getThreadInfo(ids);
            // Don't count the known non-application threads. A daemon one is
            // already left out by the daemon count.
            for (ThreadInfo ti : threads)
            {
                // getThreadInfo returns null for threads that died after their ids were read.
                if (ti != null)
                {
                    if (!ti.isDaemon() && filterThread(ti.getThreadName()))
                    {
                        threadCount--;
                    }
                }
            }
        }

        return threadCount > daemonCount;
    }

    /**
     * Takes its own snapshot of the threads, so it can list a different set than the count just
     * taken.
     */
    private static void dumpNonDaemonThreads()
    {
        StringBuilder threadDump = new StringBuilder();
        //
        // Trace the stacks of the non-daemon application
        // threads that keep the engine from exiting.
        //
        Map<Thread, StackTraceElement[]> threadStacks = Thread.getAllStackTraces();
        Set<Thread> threads = threadStacks.keySet();
        for (Thread t : threads)
        {
            if ((t != null) && (! t.isDaemon()))
            {
                if (! filterThread(t.getName()))
                {
                    threadDump.append(t.getName());
                    StackTraceElement[] stackElements = threadStacks.get(t);
                    for (StackTraceElement stackElement : stackElements)
                    {
                        threadDump.append("\n\t");
                        threadDump.append(stackElement.toString());
                    }
                    threadDump.append("\n");
                }
            }
        }

        // Traces only if at least one thread was listed.
        if (! threadDump.toString().equals(""))
        {
            _traceShutdownInfo("Non-daemon threads:\n" + threadDump);
        }
    }

    private static Method getMainMethod(String mainClassName)
    {
        //
        // Get the main class. Can be either a JAR name or a
        // class name. The names are distinguishable
        // based on the file suffix.
        //
        if (mainClassName.endsWith(".jar"))
        {
            mainClassName = getMainClassNameFromJar(mainClassName);
        }
        return getMainMethodFromClass(mainClassName);
    }

    /**
     * Example: "app.jar" with the property set to "/data" opens "/data/app.jar"; "lib/app.jar" is
     * opened as given.
     */
    private static String getMainClassNameFromJar(String jarName)
    {
        final String propertyName = "com.tibco.ep.dtm.engine.data.area";
        
        //
        // A JAR name without a directory is looked up in the
        // engine data area, when that property is set.
        //
        String jarFilePath = jarName;
        
        File file = new File(jarName);
        if (file.getParent() == null)
        {
            String appClassPath = System.getProperty(propertyName);
            if (appClassPath != null)
            {
                jarFilePath = appClassPath + "/" + jarName;
            }
        }
            
        JarFile jarFile;
        try
        {
            jarFile = new JarFile(jarFilePath);
        }
        catch (IOException ex)
        {
            throw new RuntimeException("open of jar file "
                                       + jarFilePath + " failed: " + ex);
        }

        Manifest manifest;
        try (jarFile)
        {
            manifest = jarFile.getManifest();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("reading manifest of "
                                       + jarName + " failed: " + ex);
        }

        if (manifest == null)
        {
            throw new RuntimeException("reading manifest of "
                                       + jarName + " failed: no manifest found");
        }

        Attributes mainAttributes = manifest.getMainAttributes();
        if (mainAttributes == null)
        {
            throw new RuntimeException("reading manifest of "
                                       + jarName + " failed: no main attributes found");
        }

        String mainClassName = mainAttributes.getValue(Attributes.Name.MAIN_CLASS);
        // An empty Main-Class is rejected the same way as a missing one.
        if (mainClassName == null || mainClassName.equals(""))
        {
            throw new RuntimeException("reading manifest of "
                                       + jarName + " failed: Main-Class attribute not found");
        }

        return mainClassName;
    }

    private static Method getMainMethodFromClass(String className)
    {
        // Get a Class object for the named class. This forces
	// the class to be loaded and initialized.
	Class<?> mainClass;
	try
	{
	    // Initializing the class runs its static initializers here, before the audit and outside
	    // the try around main.
	    mainClass = Class.forName(className,
                                      true,
                                      Thread.currentThread().getContextClassLoader());
	}
	catch (ClassNotFoundException ex)
	{
	    throw new RuntimeException("class " + className + " not found");
	}

	// Get the main method.
	Method mainMethod;
	try
	{
	    // getMethod finds only a public main(String[]), inherited ones included.
	    mainMethod = mainClass.getMethod("main", new Class[] { String[].class });
	}
	catch (NoSuchMethodException ex)
	{
	    throw new RuntimeException("method " + className + ".main not found");
	}

	// It must be static.
	if (!Modifier.isStatic(mainMethod.getModifiers()))
	{
	    throw new RuntimeException("method " + className + ".main is not marked static");
	}

	return mainMethod;
    }

    private static String stackTrace()
    {
        StringBuilder stackTrace = new StringBuilder();
        StackTraceElement[] stackElements =
            Thread.currentThread().getStackTrace();
        for (StackTraceElement stackElement : stackElements)
        {
            stackTrace.append("\t");
            
            stackTrace.append(stackElement.toString());
            stackTrace.append("\n");
        }

        return stackTrace.toString();
    }

    /**
     * Sends a shutdown trace message to the native runtime.
     */
    private static native void _traceShutdownInfo(String message);
}
