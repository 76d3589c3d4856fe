/*
 * Tests managed objects inside transactions: values of primitive, boxed, string, date, enum,
 * reference, array and by-value fields surviving across transactions, per-class object counts,
 * deletion, extents under every LockMode, rollback, reference strings, and field access by name
 * and by reflection. inTransaction runs a supplier in a fresh Transaction and returns its result
 * through an AtomicReference, and run does the same for a Runnable; TransactionTest reuses both.
 * Objects are made in one transaction and checked in later ones, so every check crosses a
 * transaction boundary.
 */
package com.lanbeto.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbeto.platform.annotation.ByValue;
import com.lanbeto.platform.annotation.Managed;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Managed objects, extents and basic transactions on the engine stand-in.
 */
public class ManagedObjectTest
{
    static class Note implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String m_text;

        Note(String text)
        {
            m_text = text;
        }
    }

    @Managed
    static class Item
    {
        /**
         * One field of each supported kind, so that a single round trip covers them all.
         */
        int m_int; long m_long; short m_short; byte m_byte; char m_char; boolean m_boolean;
        float m_float; double m_double;
        Integer m_integer; Long m_boxedLong; Boolean m_boxedBoolean; Character m_character;
        Short m_boxedShort; Byte m_boxedByte; Float m_boxedFloat; Double m_boxedDouble;
        String m_string; Date m_date; Shade m_shade; Item m_next;
        /**
         * Field initializers run in every constructor that does not delegate with this(), so
         * Item() creates both arrays and Item(int) gets them through this().
         */
        int[] m_ints = new int[3];
        int[][] m_grid = new int[2][3];
        @ByValue Note m_note;

        Item()
        {
        }

        /**
         * A delegating constructor; the cardinality test expects the object created through it to
         * be counted once, not twice.
         */
        Item(int value)
        {
            this();
            m_int = value;
        }
    }

    /**
     * Made managed by extending ManagedObject instead of by annotation.
     */
    static class Counter extends ManagedObject
    {
        int m_count;
    }

    static <T> T inTransaction(java.util.function.Supplier<T> work)
    {
        // A holder is needed because the anonymous class can only capture effectively final locals
        // and run returns nothing; the value is read after execute returns.
        AtomicReference<T> result = new AtomicReference<>();
        new Transaction("test")
        {
            protected void run()
            {
                result.set(work.get());
            }
        }.execute();
        return result.get();
    }

    static void run(Runnable work)
    {
        // Returns null only because the supplier needs a result and a Runnable has none.
        inTransaction(() -> { work.run(); return null; });
    }

    @Test
    public void fieldsKeepTheirValuesAcrossTransactions()
    {
        Item item = inTransaction(() -> {
            Item i = new Item();
            i.m_int = -5; i.m_long = 1L << 40; i.m_short = 300; i.m_byte = -7; i.m_char = 'q';
            i.m_boolean = true; i.m_float = 1.5f; i.m_double = 2.25;
            i.m_integer = 11; i.m_boxedLong = 12L; i.m_boxedBoolean = true; i.m_character = 'z';
            i.m_boxedShort = 13; i.m_boxedByte = 14; i.m_boxedFloat = 15f; i.m_boxedDouble = null;
            i.m_string = "text"; i.m_date = new Date(1234); i.m_shade = Shade.DARK;
            i.m_next = new Item();
            // The index comes from a call rather than a constant; Math.abs(-2) gives 2, so m_ints
            // becomes {0, 0, 9}.
            i.m_ints[Math.abs(-2)] = 9;
            i.m_grid[1][2] = 8;
            i.m_note = new Note("by value");
            return i;
        });
        run(() -> {
            assertEquals(-5, item.m_int); assertEquals(1L << 40, item.m_long);
            assertEquals(300, item.m_short); assertEquals(-7, item.m_byte);
            assertEquals('q', item.m_char); assertTrue(item.m_boolean);
            assertEquals(1.5f, item.m_float, 0); assertEquals(2.25, item.m_double, 0);
            assertEquals(Integer.valueOf(11), item.m_integer); assertEquals(Long.valueOf(12), item.m_boxedLong);
            assertEquals(Boolean.TRUE, item.m_boxedBoolean); assertEquals(Character.valueOf('z'), item.m_character);
            assertEquals(Short.valueOf((short) 13), item.m_boxedShort); assertEquals(Byte.valueOf((byte) 14), item.m_boxedByte);
            assertEquals(Float.valueOf(15f), item.m_boxedFloat); assertNull(item.m_boxedDouble);
            assertEquals("text", item.m_string); assertEquals(new Date(1234), item.m_date);
            assertSame(Shade.DARK, item.m_shade);
            // m_next was a fresh Item with nothing set, so its own m_next must still be null.
            assertNull(item.m_next.m_next);
            assertArrayEquals(new int[] { 0, 0, 9 }, item.m_ints);
            assertEquals(9, item.m_ints[2]);
            assertEquals(8, item.m_grid[1][2]);
            // The inner length checks that the second dimension of new int[2][3] was kept.
            assertEquals(3, item.m_grid[1].length);
            assertArrayEquals(new int[] { 0, 0, 8 }, item.m_grid[1]);
            assertEquals("by value", item.m_note.m_text);
        });
        // In a class of its own, so that a class the Transformer refuses fails this test, not
        // the whole test class.
        new Transaction("whole arrays as values")
        {
            protected void run()
            {
                // Reads whole arrays as plain values, passed through a list and through an Object
                // array, not element by element.
                assertArrayEquals(new int[] { 0, 0, 9 }, (int[]) Arrays.asList(item.m_string, item.m_ints).get(1));
                Object[] values = { null, null };
                values[1] = item.m_grid;
                assertEquals(8, ((int[][]) values[1])[1][2]);
            }
        }.execute();
    }

    @Test
    public void managedObjectSubclassAndDelegatingConstructor()
    {
        // Counts Item objects before and after, so objects left by other tests do not matter.
        int before = inTransaction(() -> ManagedObject.cardinality(Item.class));
        Counter counter = inTransaction(() -> {
            // Item(4) delegates to Item(), and the count must still rise by exactly one.
            new Item(4);
            Counter c = new Counter();
            c.m_count = 3;
            return c;
        });
        assertEquals(3, (int) inTransaction(() -> counter.m_count));
        assertEquals(before + 1, (int) inTransaction(() -> ManagedObject.cardinality(Item.class)));
    }

    @Test
    public void deleteRemovesTheObject()
    {
        Counter c = inTransaction(Counter::new);
        int before = inTransaction(() -> ManagedObject.cardinality(Counter.class));
        run(() -> ManagedObject.delete(c));
        // isEmpty reports true once the object is deleted.
        assertTrue(inTransaction(() -> ManagedObject.isEmpty(c)));
        assertEquals(before - 1, (int) inTransaction(() -> ManagedObject.cardinality(Counter.class)));
        run(() -> {
            // The deleted Counter must not show up when walking the extent.
            for (Counter each : ManagedObject.extent(Counter.class))
            {
                assertFalse(each.equals(c));
            }
        });
    }

    @Test
    public void extentListsEachObjectOnceUnderEveryLockMode()
    {
        // Two Counters made beforehand, which every lock mode's extent must include.
        List<Counter> made = inTransaction(() -> List.of(new Counter(), new Counter()));
        for (LockMode mode : LockMode.values())
        {
            List<Counter> seen = inTransaction(() -> {
                List<Counter> all = new ArrayList<>();
                ManagedObject.extent(Counter.class, mode).forEach(all::add);
                return all;
            });
            // The extent size must equal the cardinality, and putting it into a HashSet must not
            // shrink it, so no object is listed twice.
            assertEquals(seen.size(), (int) inTransaction(() -> ManagedObject.cardinality(Counter.class)));
            assertEquals(seen.size(), new java.util.HashSet<>(seen).size());
            assertTrue(seen.containsAll(made));
        }
        try
        {
            // Asking for the extent of ManagedObject itself, or of a non-managed class, must throw
            // ManagedClassError.
            ManagedObject.extent(ManagedObject.class);
            fail();
        }
        catch (ManagedClassError ex)
        {
            assertEquals("extent class cannot be com.lanbeto.platform.ManagedObject.", ex.getMessage());
        }
        try
        {
            ManagedObject.extent(String.class);
            fail();
        }
        catch (ManagedClassError ex)
        {
            assertTrue(ex.getMessage().contains("java.lang.String is not Managed"));
        }
    }

    @Test
    public void abortRestoresFieldsAndObjectCount()
    {
        Item item = inTransaction(() -> { Item i = new Item(); i.m_string = "kept"; return i; });
        Item other = inTransaction(Item::new);
        int before = inTransaction(() -> ManagedObject.cardinality(Item.class));
        // This transaction changes a field and two array elements, creates one Item and deletes
        // another, then throws Rollback, which makes execute return ROLLBACK instead of throwing.
        Transaction rollback = new Transaction("rollback")
        {
            protected void run() throws Rollback
            {
                item.m_string = "lost";
                item.m_ints[0] = 5;
                // The index expression also assigns m_int = 1, so the write goes to m_grid[1][2].
                item.m_grid[item.m_int = 1][2] = 7;
                new Item();
                ManagedObject.delete(other);
                throw new Rollback();
            }
        };
        assertEquals(Transaction.Result.ROLLBACK, rollback.execute());
        run(() -> {
            assertEquals("kept", item.m_string);
            assertEquals(0, item.m_ints[0]);
            assertEquals(0, item.m_grid[1][2]);
            assertFalse(ManagedObject.isEmpty(other));
            // The count is back where it started: the created Item is undone and the deleted one
            // restored.
            assertEquals(before, ManagedObject.cardinality(Item.class));
        });

        try
        {
            // An exception other than Rollback comes out of execute as it is, and the change to
            // m_string is still undone.
            run(() -> { item.m_string = "lost"; throw new IllegalStateException("failed"); });
            fail();
        }
        catch (IllegalStateException ex)
        {
            assertEquals("failed", ex.getMessage());
        }
        assertEquals("kept", inTransaction(() -> item.m_string));

        try
        {
            new Transaction("cause")
            {
                protected void run() throws Rollback
                {
                    // A Rollback with a cause makes execute throw InvocationRunException, whose
                    // cause is the given exception.
                    throw new Rollback("why", new IllegalArgumentException("cause"));
                }
            }.execute();
            fail();
        }
        catch (Transaction.InvocationRunException ex)
        {
            assertTrue(ex.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void referenceStringRoundTrip()
    {
        Item item = inTransaction(Item::new);
        // The reference string must convert back to an object that is equal and has the same hash
        // code.
        String reference = inTransaction(() -> ManagedObject.objectToReference(item));
        Object back = inTransaction(() -> ManagedObject.referenceToObject(reference));
        assertEquals(item, back);
        assertEquals(item.hashCode(), back.hashCode());
    }

    @Test
    public void fieldsByNameAndByReflection() throws Exception
    {
        Item item = inTransaction(Item::new);
        Field field = Item.class.getDeclaredField("m_long");
        run(() -> {
            // Sets fields by name through NativeRuntime, then by reflection, and checks that each
            // path sees the other's writes.
            NativeRuntime.setInt(item, "m_int", 42);
            NativeRuntime.setObject(item, "m_string", "named");
            try
            {
                field.setLong(item, 77L);
                assertEquals(77L, field.getLong(item));
                assertEquals("named", Item.class.getDeclaredField("m_string").get(item));
                item.m_integer = 1;
                item.m_next = item;
                for (String name : new String[] { "m_string", "m_integer", "m_next" })
                {
                    // Null is written by reflection into a string, a boxed and a reference field,
                    // and each must read back as null.
                    Item.class.getDeclaredField(name).set(item, null);
                    assertNull(Item.class.getDeclaredField(name).get(item));
                }
            }
            catch (ReflectiveOperationException ex)
            {
                throw new AssertionError(ex);
            }
            assertEquals(42, item.m_int);
            // getObject on an int field returns it boxed, so it equals the autoboxed 42.
            assertEquals(42, NativeRuntime.getObject(item, "m_int"));
            assertEquals(77L, item.m_long);
        });
    }

    @Test
    public void anyOfAnEnumConstantWithABody()
    {
        // Making an Item first loads Item, and Shade through it; LIGHT has a body, so its class is
        // an anonymous subclass of Shade, and Any must hand back that same constant.
        inTransaction(Item::new);
        assertSame(Shade.LIGHT, new Any(Shade.LIGHT).get());
    }
}

// Top level: the Transformer initializes an enum while it examines a managed class, and a constant
// with a body nested in the class being transformed would load that class again.
enum Shade { LIGHT { public String toString() { return "light"; } }, DARK }
