/*
 * Checks that calls on @Managed objects keep their meaning across the dispatch path: Calls prints
 * one result per parameter and return kind, and the same main runs in a child JVM once locally and
 * once under the remote stub setting so both outputs match fixed text. Other tests round-trip
 * values through Any, read an AnyBuffer back with CDRInputStream by position, carry in/out
 * parameters through a local call, and copy fields through the managed-object streams. Most bodies
 * run in ManagedObjectTest.inTransaction, which returns the lambda's result.
 */
package com.lanbeto.platform;

import static com.lanbeto.platform.ManagedObjectTest.inTransaction;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Managed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * Method dispatch through the wrappers' marshalling, Any, CDRInputStream and the managed-object
 * streams on the engine stand-in.
 */
public class DispatchTest
{
    /**
     * Two constants suffice: flip maps RED to BLUE and BLUE to RED, so a wrong enum on either side
     * shows.
     */
    public enum Dye { RED, BLUE }

    /**
     * Each public method exercises one parameter or return kind; what Calls prints for it is
     * spelled out in remoteCallsGiveTheLocalResults.
     */
    @Managed
    public static class Target
    {
        int m_count;
        String m_text;
        Dye m_dye;
        Target m_peer;
        String m_how;

        public int twice(int i) { return 2 * i; }
        public long negate(long l) { return -l; }
        public boolean not(boolean b) { return !b; }
        public double half(double d) { return d / 2; }
        public char next(char c) { return (char) (c + 1); }
        public String upper(String s) { return s.toUpperCase(); }
        /**
         * Adds one second, so new Date(7) comes back with time 1007.
         */
        public Date second(Date d) { return new Date(d.getTime() + 1000); }
        public Dye flip(Dye d) { return d == Dye.RED ? Dye.BLUE : Dye.RED; }
        /**
         * Needs at least two elements; { 1, 2 } gives [2, 1].
         */
        public byte[] reversed(byte[] b) { return new byte[] { b[1], b[0] }; }
        /**
         * Stores and returns the argument, so link(null) prints true and the next link(peer)
         * leaves m_peer set for Calls to read directly.
         */
        public Target link(Target other) { m_peer = other; return m_peer; }
        public void name(String s) { m_text = s; }
        public String describe(ManagedObjectTest.Note memo, Integer k) { return memo.m_text + k; }
        /**
         * Adds only the diagonal: { { 1, 2 }, { 3, 4 } } gives 1 + 4 = 5, so a swapped or lost row
         * changes the result.
         */
        public int sum(int[][] grid) { return grid[0][0] + grid[1][1]; }
        public ManagedObjectTest.Note note(String s) { return new ManagedObjectTest.Note(s); }
        public int[] pair(int i) { return new int[] { i, -i }; }
        @Pinned public int pinned(int i) { return i + 1; }
        /**
         * Always throws; Calls expects the text "bad 3" in both runs, so the exception and its
         * message must reach the caller.
         */
        public int fail(int i) { throw new IllegalArgumentException("bad " + i); }

        /**
         * Locally io goes from 4 to 5; the remote setting refuses the call, naming InOutParameter
         * as an unsupported parameter.
         */
        public void bump(InOutParameter<Integer> io, OutParameter<String> out)
        {
            io.setValue(io.getValue() + 1);
            out.setValue("bumped");
        }

        /**
         * Writes m_how last, from the running thread's name and the active isolation level, so the
         * test can poll it and then see all four fields.
         */
        @Asynchronous(isolationLevel = Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT)
        public void later(int count, String text, Dye dye, Target peer)
        {
            m_count += count;
            m_text = text;
            m_dye = dye;
            m_peer = peer;
            m_how = Thread.currentThread().getName() + " "
                + Transaction.getActiveTransactionProperties().getIsolationLevel();
        }
    }

    /**
     * Field order is the order cdrInputStreamReadsFieldsInOrder writes and reads back, followed by
     * one null indicator per field.
     */
    @Managed
    public static class Row
    {
        int m_id;
        String m_name;
        Date m_at;
        Dye m_dye;
        boolean m_on;
        int[] m_ints;
    }

    /**
     * Moves its fields by name through PutField and GetField, so the managed reference m_next must
     * pass through the managed-object streams as an object.
     */
    @Managed
    public static class Link implements ObjectMismatchTrigger
    {
        int m_n;
        String m_s;
        Link m_next;

        public void writeObjectToStream(ManagedObjectStreamClass osc, ObjectOutputStream o)
            throws IOException
        {
            ObjectOutputStream.PutField f = o.putFields();
            f.put("m_n", m_n);
            f.put("m_s", m_s);
            f.put("m_next", m_next);
            o.writeFields();
        }

        public void readObjectFromStream(ManagedObjectStreamClass osc, ObjectInputStream in)
            throws IOException
        {
            try
            {
                ObjectInputStream.GetField f = in.readFields();
                // The defaults 0 and null apply when a field is absent from the stream.
                m_n = f.get("m_n", 0);
                m_s = (String) f.get("m_s", null);
                m_next = (Link) f.get("m_next", null);
            }
            catch (ClassNotFoundException ex)
            {
                throw new IOException(ex);
            }
        }
    }

    /** Calls every kind of method and prints the results, local or under the remote setting. */
    public static class Calls
    {
        /**
         * Run in a child JVM by start; its output is matched against fixed text, so changing a
         * printed value means changing that text too.
         */
        public static void main(String[] args)
        {
            new Transaction("calls")
            {
                protected void run()
                {
                    Target t = new Target();
                    Target peer = new Target();
                    System.out.println(t.twice(21) + " " + t.negate(5) + " " + t.not(true) + " "
                        + t.half(3) + " " + t.next('a') + " " + t.upper("\u00e9\u20ac").equals("\u00c9\u20ac")
                        + " " + t.second(new Date(7)).getTime() + " " + t.flip(Dye.RED) + " "
                        + Arrays.toString(t.reversed(new byte[] { 1, 2 })) + " "
                        + (t.link(null) == null) + " " + t.link(peer).equals(peer) + " "
                        + t.m_peer.equals(peer) + " " + t.describe(new ManagedObjectTest.Note("memo"), 9) + " "
                        + t.sum(new int[][] { { 1, 2 }, { 3, 4 } }) + " " + t.pinned(1) + " "
                        + t.note("kept").m_text + " " + Arrays.toString(t.pair(6)));
                    t.name("named");
                    System.out.println(t.m_text);
                    try
                    {
                        t.fail(3);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        System.out.println(ex.getMessage());
                    }
                    // The remote setting rejects bump with UnsupportedOperationException, so its
                    // message is printed in place of the bump line.
                    try
                    {
                        InOutParameter<Integer> io = new InOutParameter<>(4);
                        t.bump(io, new OutParameter<String>());
                        System.out.println("bump " + io.getValue());
                    }
                    catch (UnsupportedOperationException ex)
                    {
                        System.out.println(ex.getMessage());
                    }
                }
            }.execute();
        }
    }

    /** What a run of main with the README's start command printed. */
    static String start(String javaOptions, Class<?> main) throws Exception
    {
        // run[0] is the exit status, which must be "0" (run[1] is the failure message), and run[1]
        // is the printed output returned.
        String[] run = MainWrapperTest.start(new File("."), javaOptions, main.getName());
        assertEquals(run[1], "0", run[0]);
        return run[1];
    }

    @Test
    public void asynchronousMethodRunsAfterCommitOnly() throws Exception
    {
        // Both objects are created in committed transactions so they exist for the later ones.
        Target t = inTransaction(Target::new);
        Target peer = inTransaction(Target::new);
        // Had this rolled-back call run, m_count would end at 3 and m_text at "no" instead of 2
        // and é.
        assertEquals(Transaction.Result.ROLLBACK, new Transaction("rolled back")
        {
            protected void run() throws Rollback
            {
                t.later(1, "no", Dye.RED, t);
                throw new Rollback();
            }
        }.execute());
        inTransaction(() ->
        {
            t.later(2, "\u00e9", Dye.BLUE, peer);
            // Still 0 inside the calling transaction: the call runs only after this transaction
            // commits.
            assertEquals(0, t.m_count);
            return null;
        });
        // Ten-second bound; if it passes, the assertions below fail instead of the loop waiting
        // forever.
        long deadline = System.currentTimeMillis() + 10000;
        // m_how is written last, and reads take no lock, so polling it sees the whole call.
        while (inTransaction(() -> t.m_how) == null && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(10);
        }
        inTransaction(() ->
        {
            assertEquals(2, t.m_count);
            assertEquals("\u00e9", t.m_text);
            assertEquals(Dye.BLUE, t.m_dye);
            assertEquals(peer, t.m_peer);
            // The call ran on a thread named "runtime oneway" under the isolation level given in
            // @Asynchronous.
            assertEquals("runtime oneway READ_COMMITTED_SNAPSHOT", t.m_how);
            return null;
        });
    }

    @Test
    public void remoteCallsGiveTheLocalResults() throws Exception
    {
        String local = start("", Calls.class);
        // ISO-8859-1 has no €, so a string passed through the default charset would lose it and
        // break the upper-case check.
        String remote = start("-Dcom.lanbeto.stub.remote=true -Dfile.encoding=ISO-8859-1",
                              Calls.class);
        String results = "42 -5 false 1.5 b true 1007 BLUE [2, 1] true true true memo9 5 2 kept "
            + "[6, -6]\nnamed\nbad 3\n";
        // contains, not equals, since other output may surround the expected block.
        assertTrue(local, local.contains(results + "bump 5\n"));
        assertTrue(remote, remote.contains(results + "Method com/lanbeto/platform/DispatchTest$Target"
            + "#bump() cannot be invoked on a remote node due to an unsupported parameter (of type "
            + "Lcom/lanbeto/platform/InOutParameter;).\n"));
    }

    @Test
    public void anyRoundTripsValues()
    {
        inTransaction(() ->
        {
            Target t = new Target();
            // Boxed primitives of every width, a non-ASCII string, a Date, an enum and a managed
            // object must all come back equal.
            for (Object value : new Object[] { 5, 6L, (short) 7, 1.5f, 2.5, 'x', true, (byte) 8,
                                               "\u00e9\u20ac", new Date(9), Dye.BLUE, t })
            {
                assertEquals(value, new Any(value).get());
            }
            // Arrays are compared by content, since array equals is identity.
            assertArrayEquals(new byte[] { 1, 2 }, (byte[]) new Any(new byte[] { 1, 2 }).get());
            assertEquals(5, new Any(5).readInt());
            assertEquals(6L, new Any(6L).readLong());
            assertEquals('x', new Any('x').readChar());
            assertEquals(2.5, new Any(2.5).readDouble(), 0);
            assertEquals(t, new Any(t).readObject());
            assertNull(new Any().get());
            assertArrayEquals(new int[] { 1, 2 }, (int[]) new Any(new int[] { 1, 2 }).get());
            return null;
        });
        // Runs outside any transaction: an object serialized to bytes, wrapped in an Any and read
        // back keeps its text.
        ManagedObjectTest.Note memo = (ManagedObjectTest.Note) Any.deserializeAny(new Any(Any.serializeObject(new ManagedObjectTest.Note("kept"))));
        assertEquals("kept", memo.m_text);
        try
        {
            // Two arbitrary bytes are not a serialized object, so DataError is thrown.
            Any.deserializeObject(new byte[] { 1, 2 });
            fail();
        }
        catch (DataError expected)
        {
        }
    }

    @Test
    public void cdrInputStreamReadsFieldsInOrder()
    {
        // Values go in Row's field order, since CDRInputStream reads them back by position.
        AnyBuffer b = new AnyBuffer();
        b.writeInt(4);
        b.putObject("\u00e9");
        b.putObject(new Date(5));
        b.writeEnum(Dye.BLUE);
        b.writeBoolean(true);
        // getIntArray reads this long as the element count, here 1, then that many ints, giving {
        // 6 }.
        b.writeLong(1);
        b.writeInt(6);
        // One indicator byte per Row field; 1 reads back as true and 0 as false.
        b.put(new byte[] { 0, 1, 0, 0, 0, 0 });
        CDRInputStream in = new CDRInputStream(Row.class.getName(), b.array());
        assertEquals(4, in.getInt());
        assertEquals("\u00e9", in.getString());
        assertEquals(new Date(5), in.getDate());
        assertEquals(Dye.BLUE, in.getEnum());
        assertTrue(in.getBoolean());
        assertArrayEquals(new int[] { 6 }, in.getIntArray());
        assertArrayEquals(new boolean[] { false, true, false, false, false, false },
                          in.readNullIndicators());
        // Reading past the last field, and reading the first field, an int, as a String, both
        // throw DataError.
        for (Runnable wrong : new Runnable[] { () -> in.getInt(),
            () -> new CDRInputStream(Row.class.getName(), b.array()).getString() })
        {
            try
            {
                wrong.run();
                fail();
            }
            catch (DataError expected)
            {
            }
        }
    }

    @Test
    public void parametersCarryValuesInAndOutOfALocalCall()
    {
        InOutParameter<Integer> io = new InOutParameter<>(4);
        OutParameter<String> out = new OutParameter<>();
        // Before any value is set, toString prints "null".
        assertEquals("null", out.toString());
        inTransaction(() ->
        {
            new Target().bump(io, out);
            return null;
        });
        // The local call updated these same parameter objects, so their new values show after
        // commit.
        assertEquals(Integer.valueOf(5), io.getValue());
        assertEquals("bumped", out.getValue());
    }

    @Test
    public void mismatchStreamsCarryFieldsAndManagedReferences() throws Exception
    {
        inTransaction(() ->
        {
            try
            {
                Link next = new Link();
                Link first = new Link();
                first.m_n = 3;
                first.m_s = "three";
                first.m_next = next;
                TypeDescriptor td = TypeDescriptor.getDescriptor(Link.class.getName());
                ManagedObjectStreamClass osc = new ManagedObjectStreamClass(td.m_domainId,
                                                                            td.m_typeId);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ManagedObjectOutputStream out = new ManagedObjectOutputStream(osc, bytes);
                first.writeObjectToStream(osc, out);
                out.flush();
                Link copy = new Link();
                copy.readObjectFromStream(osc, new ManagedObjectInputStream(osc,
                    new ByteArrayInputStream(bytes.toByteArray())));
                assertEquals(3, copy.m_n);
                assertEquals("three", copy.m_s);
                // The managed reference comes back equal to the object written.
                assertEquals(next, copy.m_next);
                bytes.reset();
                out = new ManagedObjectOutputStream(osc, bytes);
                next.writeObjectToStream(osc, out);
                out.flush();
                copy.readObjectFromStream(osc, new ManagedObjectInputStream(osc,
                    new ByteArrayInputStream(bytes.toByteArray())));
                // next had no successor, so reading its fields overwrites copy's earlier m_next
                // with null.
                assertNull(copy.m_next);
                try
                {
                    // m_n is an int, so putting a long under its name throws
                    // IllegalArgumentException.
                    new ManagedObjectOutputStream(osc, bytes).putFields().put("m_n", 3L);
                    fail();
                }
                catch (IllegalArgumentException expected)
                {
                }
            }
            catch (IOException ex)
            {
                // The lambda cannot throw a checked IOException, so it fails the test as an
                // AssertionError.
                throw new AssertionError(ex);
            }
            return null;
        });
    }
}
