/*
 * Stand-in for the native engine ("javaservice"): the transaction natives of
 * platform.Transaction, on the Engine's in-memory transactions.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.UpdateTrigger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs transactions on the calling thread's in-memory Tx. prepare keeps calling uponUpdate until
 * no new modified object appears. commit runs the uponCommit triggers, ends the transaction and
 * then runs the after-commit actions. abort runs uponAbort and ends the transaction even if a
 * trigger throws. WRITE_LOCK takes a write lock, and any other lock type takes a read lock.
 */
public final class TransactionStub
{
    private static final int WRITE_LOCK = 0x02;

    private TransactionStub()
    {
    }

    public static boolean isActive()
    {
        return Engine.current() != null;
    }

    public static String getTransactionDescription()
    {
        return Engine.tx().m_description;
    }

    public static void setTransactionDescription(String d)
    {
        Engine.tx().m_description = d;
    }

    public static void begin(String transactionName, int flags)
    {
        if (Engine.current() != null)
        {
            throw (Error) Engine.construct(Transaction.InvalidTransactionState.class,
                new Class<?>[] { String.class },
                "transaction " + Engine.current().m_name + " is already active on this thread");
        }
        Engine.begin(transactionName, flags);
    }

    /**
     * Each object modified in the transaction whose class is an UpdateTrigger hears of it once,
     * also when a trigger modifies further objects.
     */
    public static void prepare(Object self)
    {
        Engine.Tx tx = Engine.tx();
        Set<Engine.Obj> notified = new LinkedHashSet<>();
        while (true)
        {
            ArrayList<Engine.Obj> pending = new ArrayList<>();
            synchronized (Engine.LOCK)
            {
                for (Engine.Obj obj : tx.m_modified)
                {
                    if (!obj.m_deleted && notified.add(obj))
                    {
                        pending.add(obj);
                    }
                }
            }
            if (pending.isEmpty())
            {
                return;
            }
            for (Engine.Obj obj : pending)
            {
                Object instance = Engine.attach(obj);
                if (instance instanceof UpdateTrigger)
                {
                    ((UpdateTrigger) instance).uponUpdate();
                }
            }
        }
    }

    public static void commit(Object self)
    {
        Engine.Tx tx = Engine.tx();
        runTriggers(tx, "uponCommit");
        Engine.end(tx, true);
        for (Runnable action : tx.m_afterCommit)
        {
            action.run();
        }
    }

    public static void abort(int type)
    {
        Engine.Tx tx = Engine.current();
        if (tx != null)
        {
            try
            {
                runTriggers(tx, "uponAbort");
            }
            finally
            {
                Engine.end(tx, false);
            }
        }
    }

    /**
     * Transaction triggers run with their transaction still current, also for an object
     * deleted in it.
     */
    private static void runTriggers(Engine.Tx tx, String name)
    {
        ArrayList<Engine.Obj> triggers;
        synchronized (Engine.LOCK)
        {
            triggers = new ArrayList<>(tx.m_triggers);
        }
        for (Engine.Obj obj : triggers)
        {
            Object instance = Engine.attach(obj);
            Engine.call(instance, instance.getClass(), name);
        }
    }

    /**
     * Sleeps a short time that grows with the retries, spread so that the two sides of a
     * deadlock do not meet again.
     */
    public static void deadlockBackoff(int retries)
    {
        try
        {
            // With 3 retries the sleep is 30 ms plus 0 to 9 ms. From 50 retries on, the base stays
            // at 500 ms.
            Thread.sleep(Math.min(10L * retries, 500L) + (long) (Math.random() * 10));
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static void logDeadlock(String msg)
    {
        System.err.println("[deadlock] " + msg);
    }

    public static void logRetryable(int deadlockType, String msg)
    {
        System.err.println("[retryable " + deadlockType + "] " + msg);
    }

    public static void lockObject(int lockType, byte[] managed)
    {
        if (lockType == WRITE_LOCK)
        {
            Engine.writeLock(Engine.tx(), Engine.obj(managed));
        }
        else
        {
            Engine.readLock(Engine.tx(), Engine.obj(managed));
        }
    }

    public static boolean hasLock(int lockType, byte[] managed)
    {
        Engine.Tx tx = Engine.tx();
        Engine.Obj obj = Engine.obj(managed);
        synchronized (Engine.LOCK)
        {
            return obj.m_writer == tx || (lockType != WRITE_LOCK && obj.m_readers.contains(tx));
        }
    }

    public static String getId()
    {
        return String.valueOf(Engine.tx().m_id);
    }

    public static String getTransactionName()
    {
        return Engine.tx().m_name;
    }

    public static int getIsolationLevel()
    {
        return Engine.tx().m_isolation;
    }

    public static boolean _createdInTransaction(byte[] objRef)
    {
        return in(Engine.tx().m_created, objRef);
    }

    public static boolean _deletedInTransaction(byte[] objRef)
    {
        return in(Engine.tx().m_deleted, objRef);
    }

    public static boolean _modifiedInTransaction(byte[] objRef)
    {
        return in(Engine.tx().m_modified, objRef);
    }

    private static boolean in(Set<Engine.Obj> objects, byte[] objRef)
    {
        synchronized (Engine.LOCK)
        {
            return objects.contains(Engine.s_objects.get(Engine.id(objRef)));
        }
    }

    /**
     * The notifier hears of each object the transaction created, modified, deleted or locked.
     */
    public static void _runObjectNotifier(Object objectNotifier)
    {
        Engine.Tx tx = Engine.tx();
        Set<Engine.Obj> touched = new LinkedHashSet<>();
        synchronized (Engine.LOCK)
        {
            touched.addAll(tx.m_created);
            touched.addAll(tx.m_modified);
            touched.addAll(tx.m_deleted);
            touched.addAll(tx.m_locked);
        }
        for (Engine.Obj obj : touched)
        {
            Engine.call(objectNotifier, objectNotifier.getClass(), "inTransaction",
                        Engine.attach(obj));
        }
    }
}
