package com.lanbeto.platform;

import com.lanbeto.ktvm.transaction.DeadlockError;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class to create and manage transactions.
 * A Transaction object is declared by the programmer. Transactions are executed using the execute() or execute(Properties) method.
 */
public abstract class Transaction
{
    public enum Result { COMMIT, ROLLBACK }

    // These constants are passed to the native layer
    private final static int READ_LOCK = 0x01;
    private final static int WRITE_LOCK = 0x02;

    /**
     * Isolation flags passed to begin().
     */
    private final static int          Serializable = 0x01;
    private final static int          ReadCommittedSnapshot = 0x02;

    private final static int JAVA_OBJECT    = 0x01;
    private final static int MANAGED_OBJECT = 0x02;

    /**
     * Abort reason codes passed to abort().
     */
    private final static int DEADLOCK_ABORT = 0x01;
    private final static int ROLLBACK_ABORT = 0x02;
    private final static int EXCEPTION_ABORT   = 0x03;

    public enum IsolationLevel
    {
        READ_COMMITTED_SNAPSHOT,

        // Default isolation level
        SERIALIZABLE
    }

    public static class InvalidTransactionState extends java.lang.Error
    {
        public static final long serialVersionUID = 1L;
        InvalidTransactionState(String message) { super(message); }
    }

    public static class NotTransactional extends java.lang.Error
    {
        public static final long serialVersionUID = 1L;
        NotTransactional(String message) { super(message); }
    }

    /**
     * This Exception when thrown within a transaction's
     * run() routine, will cause a rollback.
     */
    public static class Rollback extends Exception
    {
        public static final long serialVersionUID = 1L;
        public Rollback() {}
        public Rollback(Throwable cause) { super(cause); }
        public Rollback(String message, Throwable cause) { super(message, cause); }
    }

    public static class InvocationRunException extends RuntimeException
    {
        public static final long serialVersionUID = 1L;
        public InvocationRunException(String message, Throwable cause) { super(message, cause); }
    }

    public static class Identifier
    {
        private String m_id;
        /**
         * The id comes from the native layer. equals and hashCode use only that string, so
         * separate Identifiers for one transaction act as the same map key.
         */
        private Identifier()
        {
            m_id = Transaction.getId();
        }
        @Override
        public String toString() { return m_id; }

        @Override
        public boolean equals(Object id)
        {
            if (!(id instanceof Identifier))
            {
                return false;
            }
            return m_id.equals(((Identifier)id).m_id);
        }

        @Override
        public int hashCode() { return m_id.hashCode(); }
    }

    public static final class Properties
    {
        private String m_transactionName;
        private IsolationLevel m_isolationLevel;

        /**
         * Defaults are SERIALIZABLE and a null name; execute() replaces a null name with the class
         * name.
         */
        public Properties()
        {
            m_isolationLevel = IsolationLevel.SERIALIZABLE;
            m_transactionName = null;
        }

        public Properties(IsolationLevel isolationLevel)
        {
            m_isolationLevel = isolationLevel;
            m_transactionName = null;

        }

        public Properties(String transactionName)
        {
            m_transactionName = transactionName;
            m_isolationLevel = IsolationLevel.SERIALIZABLE;
        }

        public Properties(String transactionName, IsolationLevel isolationLevel)
        {
            m_transactionName = transactionName;
            m_isolationLevel = isolationLevel;
        }

        public void setTransactionName(String transactionName)
        {
            m_transactionName = transactionName;
        }

        public String getTransactionName()
        {
            return m_transactionName;
        }

        public void setIsolationLevel(IsolationLevel isolationLevel)
        {
            m_isolationLevel = isolationLevel;
        }

        public IsolationLevel getIsolationLevel()
        {
            return m_isolationLevel;
        }
    }

    public abstract static class ObjectNotifier
    {
        protected abstract void inTransaction(Object obj);
    }


    /**
     * Constructs a transaction object with only a default transaction name.
     * Use this transaction method when you have no class properties to initialize.
     *
     * @see #Transaction(String)
     */
    public Transaction()
    {
        // The default name is the runtime class name, which for an anonymous subclass is its
        // generated name.
        m_defaultProperties = new Properties(getClass().getName());
    }

    /**
     * Constructs a transaction object with the given transactionName.
     * Use this transaction method when you have no class properties to initialize.
     *
     * @param transactionName Transaction name of the new Transaction
     * @see #Transaction()
     */
    public Transaction(String transactionName)
    {
        m_defaultProperties = new Properties(transactionName);
    }

    /**
     * Method run during a transaction. The code to be executed in a transaction
     * should be placed in the run() method.
     *
     * @throws Rollback Throw Rollback object if the transaction is to be rolled back
     */
    protected abstract void run() throws Rollback;

    /**
     * Run a transaction using a user supplied set of transaction properties.
     * This method runs the transaction object. The program code to be executed as part of the transaction
     * is implemented by subclassing Transaction and overriding the run() method 
     *
     * @return Result of the transaction - COMMIT or ROLLBACK  
     * @throws InvalidTransactionState if the transaction cannot be executed due to existing transactional context
     * @throws InvocationRunException to wrap the cause of a Rollback thrown by the run() method
     * @see Result
     */
    public final Result execute(Properties properties) throws InvalidTransactionState, InvocationRunException
    {
        String transactionName = properties.getTransactionName();
        if (transactionName == null)
        {
            transactionName = getClass().getName();
        }
        assert(properties.getIsolationLevel() == IsolationLevel.READ_COMMITTED_SNAPSHOT ||
               properties.getIsolationLevel() == IsolationLevel.SERIALIZABLE);

        // Anything other than READ_COMMITTED_SNAPSHOT is sent to the native layer as Serializable.
        int isolationLevel = (properties.getIsolationLevel() == IsolationLevel.READ_COMMITTED_SNAPSHOT) ?
                                 ReadCommittedSnapshot : Serializable;

        boolean done = false;
        Result result = Result.ROLLBACK;
        // Reset on every execute, so getNumberDeadlocks reports the retries of the last execute
        // only.
        m_numDeadlocks = 0;
        // Only a DeadlockError repeats the loop. Each retry begins a new transaction and calls
        // run() again, so run() must tolerate re-execution.
        while (!done)
        {
            begin(transactionName, isolationLevel);
            try
            {
                run();
                prepare();
                commit();
                result = Result.COMMIT;
                done = true;
            }
            catch (Transaction.Rollback ex)
            {
                abort(ROLLBACK_ABORT);
                // A Rollback with no cause ends quietly with ROLLBACK. With a cause, the
                // transaction is first aborted and the cause is then rethrown wrapped in
                // InvocationRunException.
                if (ex.getCause() == null)
                {
                    done = true;
                }
                else
                {
                    throw new InvocationRunException(ex.getMessage(), ex.getCause());
                }
            }
            catch (DeadlockError ex)
            {
                // Type 7 logs only its message, and a null message is not logged. All other types
                // log the full stack trace.
                if (ex.getDeadlockType() == DeadlockError.DEADLOCK)
                {
                    String message = ex.getMessage();
                    // A deadlock caused by a stalled JVM shutdown is ignored;
                    // any other message is logged.
                    if (message != null && !message.startsWith("JVM shutdown stalled"))
                    {
                        logDeadlock(message);
                    }
                }
                else
                {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    ex.printStackTrace(printWriter);

                    logRetryable(ex.getDeadlockType(), stringWriter.toString());
                }
                abort(DEADLOCK_ABORT);
                // The retry count passed here starts at 1 and grows by one per deadlock.
                deadlockBackoff(++m_numDeadlocks);
            }
            catch (java.lang.Error | RuntimeException ex)
            {
                // Any other failure aborts and is rethrown unchanged, with no retry.
                abort(EXCEPTION_ABORT);
                throw ex;
            }
        }
        return result;
    }

    /**
     * Run a transaction with the default Properties created by
     * the Transaction constructor.
     * This method runs the transaction object. The program code to be executed as part of the transaction
     * is implemented by subclassing Transaction and overriding the run() method 
     *
     * @return Result of the transaction - COMMIT or ROLLBACK  
     * @throws InvalidTransactionState if the transaction cannot be executed due to existing transactional context
     * @throws InvocationRunException to wrap the cause of a Rollback thrown by the run() method
     * @see Result
     */
    public final Result execute() throws InvalidTransactionState, InvocationRunException
    {
        return execute(m_defaultProperties);
    }

    public static final Identifier getIdentifier() throws IllegalAccessError
    {
        // A new object each call, equal to other Identifiers taken in the same transaction.
        return new Identifier();
    }

    public static final Properties getActiveTransactionProperties() throws IllegalAccessError
    {
        String transactionName = getTransactionName();
        int ilevel = getIsolationLevel();
        assert(ilevel == ReadCommittedSnapshot || ilevel == Serializable);
        IsolationLevel isolationLevel = (ilevel == ReadCommittedSnapshot) ?
          IsolationLevel.READ_COMMITTED_SNAPSHOT : IsolationLevel.SERIALIZABLE;

        return new Properties(transactionName, isolationLevel);
    }

    public static boolean createdInTransaction(Object obj) throws IllegalAccessError
    {
        return _createdInTransaction(ManagedObject.getObjectReference(obj, "createdInTransaction"));
    }
    public static boolean deletedInTransaction(Object obj)
    {
        return _deletedInTransaction(ManagedObject.getObjectReference(obj, "deletedInTransaction"));
    }
    public static boolean modifiedInTransaction(Object obj)
    {
        return _modifiedInTransaction(ManagedObject.getObjectReference(obj, "modifiedInTransaction"));
    }

    public static void runObjectNotifier(ObjectNotifier objectNotifier)
    {
        _runObjectNotifier(objectNotifier);
    }

    /**
     * Get indication of whether transaction is currently active
     *
     * @return TRUE if transaction is active on the current thread
     */
    public static native boolean isActive();

    /**
     * Get description associated with the transaction for the current thread.
     * This description is used in log messages and in transaction statistics.
     *
     * @return Description string
     */
    public final static native String getTransactionDescription();

    /**
     * Set description for the transaction on the current thread. This description is
     * used in log messages and in transaction statistics.
     * @param d Description string
     */
    public final static native void setTransactionDescription(String d);

    /**
     * Get the number of retries that were required to run the transaction.
     */
    public final int getNumberDeadlocks()
    {
        return m_numDeadlocks;
    }

    public final static void writeLockObject(Object obj) throws IllegalAccessError, NotTransactional
    {
        // A non-managed object throws NotTransactional before any native call.
        validateObject(obj, "writeLockObject");
        lockObject(WRITE_LOCK, ManagedObject.getObjectReference(obj));
    }

    public final static void readLockObject(Object obj) throws IllegalAccessError, NotTransactional
    {
        validateObject(obj, "readLockObject");
        lockObject(READ_LOCK, ManagedObject.getObjectReference(obj));
    }

    public final static boolean hasWriteLock(Object obj) throws IllegalAccessError, NotTransactional
    {
        validateObject(obj, "hasWriteLock");
        return hasLock(WRITE_LOCK, ManagedObject.getObjectReference(obj));
    }

    public final static boolean hasReadLock(Object obj) throws IllegalAccessError, NotTransactional
    {
        validateObject(obj, "hasReadLock");
        return hasLock(READ_LOCK, ManagedObject.getObjectReference(obj));
    }

    private static void validateObject(Object obj, String op)
    {
        if (!ManagedObject.isManaged(obj))
        {
            throw new Transaction.NotTransactional(op + " cannot be used on a non-Managed object");
        }
    }

    /**
     * Create and start a transaction on the current thread.
     */
    private native static void begin(String transactionName, int flags) throws InvalidTransactionState;

    /**
     * Prepare a transaction for commit.
     * Should not be called - this is managed by execute()
     */
    private native void prepare();

    /**
     * Commit a transaction.
     * Should not be called - this is managed by execute()
     */
    private native void commit();

    /**
     * Abort a transaction.
     * Should not be called - this is managed by execute()
     */
    private native static void abort(int type);

    private native static void deadlockBackoff(int retries);
    private native static void logDeadlock(String msg);
    private native static void logRetryable(int deadlockType, String msg);

    private native static void lockObject(int lockType, byte[] managed);
    private native static boolean hasLock(int lockType, byte[] managed);

    private native static String getId();

    private native static String getTransactionName();
    private native static int getIsolationLevel();

    private native static boolean _createdInTransaction(byte[] objRef);
    private native static boolean _deletedInTransaction(byte[] objRef);
    private native static boolean _modifiedInTransaction(byte[] objRef);
    private native static void _runObjectNotifier(ObjectNotifier objectNotifier);

    private Properties m_defaultProperties;
    private int        m_numDeadlocks;
}
