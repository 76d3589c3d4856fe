/*
 * Tests lock conflicts between two threads, transaction properties and identifiers, the created,
 * modified and deleted queries, delete and update triggers, by-reference rollback, and System.exit
 * in a separate JVM. It reuses inTransaction and run from ManagedObjectTest. s_events is a static
 * list shared by Watched's triggers and the trigger test, which clears it before starting.
 */
package com.lanbeto.platform;

import static com.lanbeto.platform.ManagedObjectTest.inTransaction;
import static com.lanbeto.platform.ManagedObjectTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

/**
 * Transactions in full, triggers, by-reference fields and shutdown on the engine stand-in.
 */
public class TransactionTest
{
    @Managed
    static class Slot
    {
        int m_value;
        @ByReference StringBuilder m_buffer;
    }

    /**
     * Records trigger calls in order, as "update n" or "delete n" with the field value at the
     * time.
     */
    static final List<String> s_events = new ArrayList<>();

    @Managed
    public static class Watched implements DeleteTrigger, UpdateTrigger
    {
        int m_value;

        @Override
        public void uponDelete()
        {
            // Printed so that the separate JVM's output shows the trigger ran during exit.
            System.out.println("uponDelete " + m_value);
            s_events.add("delete " + m_value);
        }

        @Override
        public void uponUpdate()
        {
            s_events.add("update " + m_value);
        }

        /**
         * Run as its own JVM: it registers an object for deletion at exit, adds a shutdown hook,
         * then exits with status 3 inside a transaction that has set m_value to 6. The test
         * expects "uponDelete 5", so the uncommitted 6 is not what the trigger sees.
         */
        public static void main(String[] args)
        {
            Watched w = inTransaction(() ->
            {
                Watched made = new Watched();
                made.m_value = 5;
                Shutdown.deleteOnExit(made);
                return made;
            });
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("hook ran")));
            run(() ->
            {
                w.m_value = 6;
                System.exit(3);
            });
        }
    }

    @Test
    public void opposingLocksEndInARetry() throws Exception
    {
        // Thread i write-locks slots[i] and then increments slots[1 - i], so each thread needs the
        // lock the other holds.
        Slot[] slots = inTransaction(() -> new Slot[] { new Slot(), new Slot() });
        CyclicBarrier bothLocked = new CyclicBarrier(2);
        Transaction[] transactions = new Transaction[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++)
        {
            Slot first = slots[i];
            Slot second = slots[1 - i];
            transactions[i] = new Transaction("opposing")
            {
                protected void run()
                {
                    Transaction.writeLockObject(first);
                    assertTrue(Transaction.hasWriteLock(first));
                    // The threads meet at the barrier only on the first attempt, so both hold
                    // their first lock before reaching for the second; on a retry after a deadlock
                    // they skip it, because the barrier would otherwise wait for a partner that
                    // never comes.
                    if (getNumberDeadlocks() == 0)
                    {
                        try
                        {
                            bothLocked.await();
                        }
                        catch (Exception ex)
                        {
                            throw new IllegalStateException(ex);
                        }
                    }
                    second.m_value++;
                }
            };
            threads[i] = new Thread(transactions[i]::execute);
            threads[i].start();
        }
        for (Thread t : threads)
        {
            t.join(30000);
        }
        // Each slot ends at exactly 1, so a retried transaction's increment is not counted twice.
        assertEquals(1, (int) inTransaction(() -> slots[0].m_value));
        assertEquals(1, (int) inTransaction(() -> slots[1].m_value));
        // At least one of the two transactions must have recorded a deadlock.
        assertTrue(transactions[0].getNumberDeadlocks() + transactions[1].getNumberDeadlocks() >= 1);

        run(() -> {
            Transaction.readLockObject(slots[0]);
            assertTrue(Transaction.hasReadLock(slots[0]));
            assertFalse(Transaction.hasWriteLock(slots[0]));
        });
        try
        {
            // writeLockObject on a plain String throws NotTransactional, which escapes run
            // unchanged.
            run(() -> Transaction.writeLockObject("plain"));
            fail();
        }
        catch (Transaction.NotTransactional ex)
        {
            assertEquals("writeLockObject cannot be used on a non-Managed object", ex.getMessage());
        }
    }

    @Test
    public void transactionPropertiesReadBack()
    {
        // The name and isolation level given here reach execute and must be readable inside the
        // transaction.
        Transaction.Properties properties = new Transaction.Properties(
            "snapshot", Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT);
        Transaction.Identifier[] ids = new Transaction.Identifier[2];
        new Transaction()
        {
            protected void run()
            {
                assertTrue(Transaction.isActive());
                Transaction.setTransactionDescription("described");
                assertEquals("described", Transaction.getTransactionDescription());
                Transaction.Properties active = Transaction.getActiveTransactionProperties();
                assertEquals("snapshot", active.getTransactionName());
                assertEquals(Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT,
                             active.getIsolationLevel());
                ids[0] = Transaction.getIdentifier();
                assertEquals(ids[0], Transaction.getIdentifier());
                try
                {
                    // Starting a transaction while one is active throws InvalidTransactionState.
                    ManagedObjectTest.run(() -> { });
                    fail();
                }
                catch (Transaction.InvalidTransactionState ex)
                {
                    // nested execute
                }
            }
        }.execute(properties);
        assertFalse(Transaction.isActive());
        run(() -> {
            ids[1] = Transaction.getIdentifier();
            // Without properties, the isolation level is SERIALIZABLE.
            assertEquals(Transaction.IsolationLevel.SERIALIZABLE,
                         Transaction.getActiveTransactionProperties().getIsolationLevel());
        });
        // The identifier stays the same within a transaction and differs between the two
        // transactions.
        assertNotEquals(ids[0], ids[1]);
    }

    @Test
    public void objectsTouchedInATransaction()
    {
        // Three old slots: one to modify, one to delete and one left untouched.
        Slot[] old = inTransaction(() -> new Slot[] { new Slot(), new Slot(), new Slot() });
        run(() -> {
            Slot created = new Slot();
            old[0].m_value = 1;
            ManagedObject.delete(old[1]);
            assertTrue(Transaction.createdInTransaction(created));
            assertFalse(Transaction.createdInTransaction(old[0]));
            assertTrue(Transaction.modifiedInTransaction(old[0]));
            assertFalse(Transaction.modifiedInTransaction(old[2]));
            assertTrue(Transaction.deletedInTransaction(old[1]));
            assertFalse(Transaction.deletedInTransaction(old[0]));
            List<Object> seen = new ArrayList<>();
            // The notifier visits the created, modified and deleted objects but not the untouched
            // old[2], so it sees 3 objects.
            Transaction.runObjectNotifier(new Transaction.ObjectNotifier()
            {
                protected void inTransaction(Object obj)
                {
                    seen.add(obj);
                }
            });
            assertEquals(3, seen.size());
            assertTrue(seen.contains(created) && seen.contains(old[0]) && seen.contains(old[1]));
        });
    }

    @Test
    public void deleteAndUpdateTriggers()
    {
        s_events.clear();
        Watched w = inTransaction(Watched::new);
        // Two writes in one transaction give one update trigger with the final value 2, and the
        // delete trigger then sees 2 as well.
        run(() -> { w.m_value = 1; w.m_value = 2; });
        run(() -> ManagedObject.delete(w));
        assertEquals(List.of("update 2", "delete 2"), s_events);
    }

    @Test
    public void byReferenceFieldUndoesARolledBackChange()
    {
        StringBuilder kept = new StringBuilder("kept");
        Slot slot = inTransaction(() -> { Slot s = new Slot(); s.m_buffer = kept; return s; });
        new Transaction("undo")
        {
            protected void run() throws Rollback
            {
                slot.m_buffer = new StringBuilder("lost");
                throw new Rollback();
            }
        }.execute();
        // == checks that the rollback restored the original instance, not just an equal one.
        assertTrue(kept == inTransaction(() -> slot.m_buffer));
    }

    @Test(timeout = 60000)
    public void exitRunsHooksAndDeletesOnExit() throws Exception
    {
        // Runs Watched.main in a child JVM; it must exit with status 3, run the hook and fire the
        // delete trigger.
        String[] run = MainWrapperTest.start(Watched.class.getName());
        assertEquals(run[1], "3", run[0]);
        assertTrue(run[1], run[1].contains("hook ran"));
        assertTrue(run[1], run[1].contains("uponDelete 5"));
    }
}
