/*
 * Keeps per-container values in concurrent field maps and undoes them when a transaction aborts.
 * setReference write-locks the container, updates the map and appends the displaced entry to a log
 * kept per transaction identifier. The first log entry of a transaction also creates a
 * trigger-enabled Sprite, whose abort handler replays the log newest-first to restore the maps and
 * whose commit handler just drops the log. Field maps passed to registerFieldMap are swept by a
 * daemon thread that removes entries whose container no longer exists, pausing five seconds
 * between sweeps, until terminate is called or the runtime reports shutdown.
 */
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Managed;

import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;

@SuppressWarnings("InfiniteLoopStatement")
class Reference
{
    private Object                    m_container;
    private Object                    m_value;
    /**
     * The map this entry lives in, so an abort can put the entry back into the right map without
     * any other lookup.
     */
    private ConcurrentMap<Object, Reference> m_fieldMap;

    /**
     * Volatile so the sweeper thread sees a terminate call made on another thread.
     */
    private static volatile boolean m_running = true;

    private Reference(Object container,
                      Object value,
                      ConcurrentMap<Object, Reference> fieldMap)
    {
        this.m_container = container;
        this.m_value = value;
        this.m_fieldMap = fieldMap;
    }

    static void setReference(ConcurrentMap<Object, Reference> fieldMap,
                             Object container,
                             Object value)
    {
        // The lock is taken before the map is read, so the previous entry saved to the log is the
        // one this transaction actually displaced.
        Transaction.writeLockObject(container);

        // These asserts should never fail
        assert(fieldMap != null):"Codegen error: null ref map on " +
                                 container.getClass().getName();
        assert(container != null):"Codegen error: null container";
        assert(ManagedObject.isManaged(container)):"Codegen error: unmanaged container";

        Reference prev;
        // A null value clears the entry instead of storing it; getReference returns null for a
        // missing entry either way.
        if (value == null)
        {
            prev = fieldMap.remove(container);
        }
        else
        {
            prev = fieldMap.put(container, new Reference(container, value, fieldMap));
        }

        // With no prior entry, a null-valued Reference is logged so abort removes the key. For
        // example, setting A then B on a fresh container logs [null, A]; abort puts A back, then
        // removes the key, leaving the map as it was.
        if (prev == null)
        {
            prev = new Reference(container, null, fieldMap);
        }
        // Appended at the tail because uponAbort walks the log from newest to oldest.
        getLog().addLast(prev);
    }

    static Object getReference(ConcurrentMap<Object, Reference> fieldMap,
                               Object container)
    {
        assert (fieldMap != null):"Codegen error: null ref map.";
        assert (container != null):"Codegen error: null container";
        assert (ManagedObject.isManaged(container)):"Codegen error: unmanaged container";

        // The read lock is taken before the lookup so the value read is consistent under the
        // transaction's locking.
        Transaction.readLockObject(container);

        assert(fieldMap.get(container) == null ||
               container.equals(fieldMap.get(container).m_container)):
                "Reference error";

        Reference ref = fieldMap.get(container);
        return ref == null ? null : ref.m_value;
    }

    private static BlockingDeque<Reference> removeLog()
    {
        // Valid only after getLog has run in the same transaction, which the assert checks.
        Transaction.Identifier txn = Transaction.getIdentifier();
        assert(logManager.get(txn) != null);
        return logManager.remove(txn);
    }

    private static BlockingDeque<Reference> getLog()
    {
        Transaction.Identifier txn = Transaction.getIdentifier();

        BlockingDeque<Reference> log = logManager.get(txn);
        if (log == null)
        {
            BlockingDeque<Reference> newLog =
                new LinkedBlockingDeque<Reference>();
            // putIfAbsent lets only one racing caller install a log; the others use the winner's
            // log.
            log = logManager.putIfAbsent(txn, newLog);
            if (log == null)
            {
                log = newLog;
                // Only the installing caller reaches this, so one Sprite goes with each log; its
                // trigger handlers are what later remove the log.
                Sprite s = new Sprite();
                ManagedObject.enableTriggers(s);
                ManagedObject.delete(s);
            }
        }
        assert(log != null);
        return log;
    }

    /**
     * Identifier compares by its id string, so separate Identifier objects for the same
     * transaction find the same log.
     */
    private static ConcurrentMap<Transaction.Identifier, BlockingDeque<Reference>> logManager =
        new ConcurrentHashMap<Transaction.Identifier, BlockingDeque<Reference>>();

    @Managed
    private static class Sprite implements TransactionTriggers
    {

        @Override
        public void uponAbort()
        {
            // Restore the field map to the state it was prior to the failed
            // transaction by putting the saved references back into the
            // corresponding fieldMap associated with that Reference.

            // Get the references that were updated in this txn
            BlockingDeque<Reference> log = removeLog();

            // Iterate the references in a thread safe LIFO order
            Iterator<Reference> iter = log.descendingIterator();
            assert(iter.hasNext()):"Empty Reference iterator";
            while (iter.hasNext())
            {
                Reference ref = iter.next();

                assert(ref.m_fieldMap != null);
                assert(ref.m_container != null);
                // A null value marks a key that had no entry before the transaction, so it is
                // removed rather than restored.
                if (ref.m_value == null)
                {
                    ref.m_fieldMap.remove(ref.m_container);
                }
                else
                {
                    // The saved Reference object itself goes back in, holding the pre-change
                    // value.
                    ref.m_fieldMap.put(ref.m_container,
                                       ref);
                }
            }
        }

        @Override
        public void uponCommit()
        {
            // On commit the map changes stay as they are; only the undo log is discarded.
            removeLog();
        }
    }

    /**
     * Stays null until the first field map is registered; registerFieldMap creates it under the
     * class lock.
     */
    private static BlockingDeque<ConcurrentMap<Object, Reference>> referenceManager = null;

    /**
     * The first call starts the sweeper; later calls only add the map. The thread is a daemon so
     * it does not keep the JVM alive.
     */
    static synchronized void registerFieldMap(ConcurrentMap<Object, Reference> fieldMap)
    {
        if (referenceManager == null)
        {
            referenceManager = new LinkedBlockingDeque<ConcurrentMap<Object, Reference>>();

            Thread thread = new Thread(new ReferenceManager(),
                                       _REF_THREAD_NAME);
            thread.setDaemon(true);
            thread.start();
        }

        referenceManager.add(fieldMap);
    }

    private static final String _REF_THREAD_NAME = "ReferenceManager";

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    private static class ReferenceManager implements Runnable
    {
        private static final int cleanupTimeMS = 5000;
        public void run()
        {
            // isStopping runs a transaction on each pass to ask the runtime whether shutdown has
            // begun.
            while (isRunning() && !isStopping())
            {
                // For each fieldMap in the application,
                // scan for invalid objects and remove
                for (ConcurrentMap<Object, Reference> fieldMap :
                     referenceManager)
                {
                    cleanReferenceMap(fieldMap.values().iterator());
                }

                try
                {
                    Thread.sleep(cleanupTimeMS);
                }
                catch (InterruptedException ex)
                {
                    // An interrupt during the pause ends the sweeper thread by throwing
                    // ThreadDeath.
                    throw new ThreadDeath();
                }
            }
        }
    }

    private static void cleanReferenceMap(final Iterator<Reference> iter)
    {
        while (iter.hasNext())
        {
            // The outer loop opens another transaction if entries are still left once one
            // finishes.
            new Transaction("ByReference field scanner")
            {
                @Override
                @SuppressWarnings("SleepWhileInLoop")
                protected void run() throws Transaction.Rollback
                {
                    while (iter.hasNext())
                    {
                        Reference ref = iter.next();
                        assert(ref != null);

                        // Entries are removed through the live iterator, so the sweep changes the
                        // registered map directly.
                        if (!_objectExists(ManagedObject.getObjectReference(ref.m_container)))
                        {
                            iter.remove();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Sums sizes across all registered maps; call only after a map is registered, since
     * referenceManager is null before then.
     */
    private static int getReferenceCount()
    {
        int i = 0;
        for (ConcurrentMap<Object, Reference> fieldMap :
             referenceManager)
        {
            i += fieldMap.size();
        }

        return i;
    }

    static void terminate()
    {
        m_running = false;
    }

    static boolean isRunning()
    {
        return m_running;
    }

    // Asks the runtime, inside a transaction, whether shutdown has begun.
    private static boolean isStopping()
    {
        return new Transaction("Check for shutdown")
        {
            // Set inside run and read after execute returns, carrying the native answer out of the
            // transaction.
            boolean m_isStopping;

            @Override
            protected void run() throws Rollback
            {
                m_isStopping = _isStopping();
            }

            boolean isStopping()
            {
                execute();
                return m_isStopping;
            }
        }.isStopping();
    }
    private static native boolean _isStopping();
    private static native boolean _objectExists(byte[] objectRef);
}
