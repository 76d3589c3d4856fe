/*
 * Starts small test applications in separate JVMs through the bash script stubs/run, with
 * target/test-classes on the class path, and checks their exit status and combined output. The
 * nested classes are those applications: plain mains, a throwing main, a non-static main, managed
 * classes that the Transformer must accept or refuse, and a main that leaves a worker thread
 * running. Both start helpers return a two-element array holding the exit status as a string and
 * then the output, which every test reads as run[0] and run[1]. The refused checks instead load
 * managed classes inside the test JVM and expect NoClassDefFoundError.
 */
package com.lanbeto.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbeto.platform.annotation.Managed;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * Applications started with the README's start command, stubs/run, under the engine stand-in.
 */
public class MainWrapperTest
{
    /**
     * Prints its arguments, so the tests can check that the arguments after the class name or jar
     * path reach main in order.
     */
    public static class Hello
    {
        public static void main(String[] args)
        {
            System.out.println("hello " + Arrays.toString(args));
        }
    }

    public static class Thrower
    {
        public static void main(String[] args)
        {
            // The uncaught exception must make the run end with a nonzero status and print the
            // standard uncaught-exception line for thread main.
            throw new IllegalStateException("boom");
        }
    }

    public static class NotStatic
    {
        /**
         * An instance main, which the launcher must reject with the "is not marked static"
         * message.
         */
        public void main(String[] args)
        {
        }
    }

    @Managed
    public static class Account
    {
        int m_number;
        String m_owner;

        Account(int number, String owner)
        {
            m_number = number;
            m_owner = owner;
        }

        public static void main(String[] args)
        {
            // The managed object is created inside the transaction's run method, which execute
            // starts; the run must print the field values and exit normally.
            new Transaction("open")
            {
                protected void run()
                {
                    Account a = new Account(7, "ann");
                    System.out.println("account " + a.m_number + " " + a.m_owner);
                }
            }.execute();
        }
    }

    @Managed
    public static class Cache
    {
        /**
         * The transient modifier makes the Transformer refuse Cache, so starting it ends with a
         * nonzero status; CacheHolder is refused through its field of this type.
         */
        transient int m_hits;

        public static void main(String[] args)
        {
            new Cache();
        }
    }

    public static class Shape
    {
    }

    /**
     * A non-managed ancestor with an instance field, so the managed Box below it is refused with
     * "cannot inherit non-static final fields".
     */
    public static class Sized extends Shape
    {
        int m_size;
    }

    @Managed
    public static class Box extends Sized
    {
    }

    @Managed
    public static class CacheHolder
    {
        Cache m_cache;
    }

    @Managed
    public static class CacheHolderChild extends CacheHolder
    {
    }

    public static class Workers
    {
        public static void main(String[] args)
        {
            // A daemon thread parked forever; the JVM does not wait for daemon threads, so only
            // the second thread should hold the exit back.
            Thread tick = new Thread(() -> { while (true) LockSupport.park(); }, "runtime tick");
            tick.setDaemon(true);
            tick.start();
            // A non-daemon worker outlives main by half a second, so the output must show main
            // exiting, the wait, "worker done" and then the threads-exited line, in that order.
            new Thread(() ->
            {
                LockSupport.parkNanos(500_000_000L);
                System.out.println("worker done");
            }).start();
        }
    }

    /** Exit status, then what the run printed. */
    static String[] start(File dir, String javaOptions, String... args) throws Exception
    {
        // The command is bash stubs/run -cp test-classes, followed by the caller's arguments,
        // whose first one is a class name or a jar path.
        List<String> command = new ArrayList<>(Arrays.asList("bash",
            new File("stubs/run").getAbsolutePath(), "-cp",
            new File("target/test-classes").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output so that exception messages land in run[1];
        // dir becomes the child's working directory.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).directory(dir);
        // JAVA_OPTS is always set, to an empty string when the caller passes no options.
        pb.environment().put("JAVA_OPTS", javaOptions);
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe while this
        // side waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is turned into a string so that tests can compare it with "0" or "3".
        return new String[] { String.valueOf(p.waitFor()), out };
    }

    static String[] start(String... args) throws Exception
    {
        // Defaults to the current directory and no JVM options.
        return start(new File("."), "", args);
    }

    @Test
    public void mainRunsByClassNameAndByJar() throws Exception
    {
        String[] run = start(Hello.class.getName(), "a", "b");
        // The output is passed as the assertion message, so a wrong status shows what the run
        // printed.
        assertEquals(run[1], "0", run[0]);
        // The newline checks that the wrapper's exit line comes directly after the application's
        // own output.
        assertTrue(run[1], run[1].contains("hello [a, b]\nMain exited normally."));

        File jar = File.createTempFile("hello", ".jar");
        jar.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Hello.class.getName());
        // The jar holds only the manifest with no entries, so Hello still comes from -cp while the
        // Main-Class attribute names it.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        run = start(jar.getPath(), "c");
        assertEquals(run[1], "0", run[0]);
        assertTrue(run[1], run[1].contains("hello [c]\nMain exited normally."));
    }

    @Test
    public void mainWaitsForItsApplicationThreads() throws Exception
    {
        String[] run = start(Workers.class.getName());
        assertTrue(run[1], run[1].contains("Main exited normally.\nWaiting for non-daemon threads to exit."));
        assertTrue(run[1], run[1].contains("worker done\nNon-daemon threads have exited."));
    }

    @Test
    public void failingMainEndsTheRunWithItsException() throws Exception
    {
        String[] run = start(Thrower.class.getName());
        assertNotEquals("0", run[0]);
        assertTrue(run[1], run[1].contains("Main exited with exception"));
        assertTrue(run[1], run[1].contains("Exception in thread \"main\" java.lang.IllegalStateException: boom"));
    }

    @Test
    public void mainLookupErrors() throws Exception
    {
        // A missing class, a non-static main and a jar without Main-Class must each produce their
        // own error message.
        assertTrue(start("no.such.Main")[1].contains("class no.such.Main not found"));
        assertTrue(start(NotStatic.class.getName())[1].contains(
            "method " + NotStatic.class.getName() + ".main is not marked static"));
        File jar = File.createTempFile("nomain", ".jar");
        jar.deleteOnExit();
        new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
        assertTrue(start(jar.getPath())[1].contains("Main-Class attribute not found"));
    }

    /** Loading the class fails with the Transformer's message. */
    static void refused(Runnable load, String message)
    {
        // If loading succeeds, fail throws an AssertionError, which is not a NoClassDefFoundError,
        // so it passes through the catch and fails the test.
        try
        {
            load.run();
            fail();
        }
        catch (NoClassDefFoundError ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    /**
     * The timeout guards against a child process that never ends.
     */
    @Test(timeout = 60000)
    public void managedClassesLoadThroughTheTransformer() throws Exception
    {
        String[] run = start(Account.class.getName());
        assertTrue(run[1], run[1].contains("account 7 ann\nMain exited normally."));

        run = start(Cache.class.getName());
        assertNotEquals("0", run[0]);
        assertTrue(run[1], run[1].contains("Field m_hits fails audit - the transient modifier is not allowed within a Managed class."));

        // In this JVM: fields of any non-managed ancestor count, and a class whose field type is
        // refused is refused again when a subclass loads, rather than waited for.
        refused(() -> new Box(), "cannot inherit non-static final fields");
        refused(() -> new CacheHolder(), "Field m_hits fails audit");
        refused(() -> new CacheHolderChild(), "Field m_hits fails audit");
    }

    @Test
    public void debugClassesWritesTheTransformedClasses() throws Exception
    {
        // The temporary directory is the child's working directory, so the transformed classes are
        // expected under it.
        File dir = Files.createTempDirectory("debug").toFile();
        String[] run = start(dir, "-Dcom.lanbeto.platform.debugClasses=true",
                             Account.class.getName());
        assertEquals(run[1], "0", run[0]);
        // The nested class is written under its binary name, with $ separating it from the outer
        // class.
        assertTrue(new File(dir, "transformed/com/lanbeto/platform/MainWrapperTest$Account.class").isFile());
    }
}
