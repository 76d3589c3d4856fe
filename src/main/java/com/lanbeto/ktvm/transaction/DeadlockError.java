/*
 * An unchecked Error that reports why a transactional operation failed, as one of four integer
 * codes stored when it is built. Because it extends Error, handlers written as catch (Exception)
 * do not intercept it. The constructors that take no type set DEADLOCK, and getDeadlockType
 * returns the stored code.
 */
package com.lanbeto.ktvm.transaction;

public class DeadlockError extends Error {
    /**
     * The object that was accessed/read/write locked by the failed invocation
     * has been destroyed.
     */
    public static final int OBJECT_DESTROYED = 5;
    /**
     * The operation failed due to an internal deadlock that was detected when
     * attempting to read or write lock an object.
     */
    public static final int DEADLOCK = 7;
    /**
     * The operation failed because dispatch failed.
     */
    public static final int CANNOT_DISPATCH = 18;
    /**
     * The operation has to be retried.
     */
    public static final int OPERATION_RETRY = 19;

    /**
     * Construct a DeadlockError with a deadlock type of
     * {@link DeadlockError#DEADLOCK}
     */
    public DeadlockError() {
        m_deadlockType = DeadlockError.DEADLOCK;
    }
    /**
     * Construct a DeadlockError with a specific message
     * and a deadlock type of {@link DeadlockError#DEADLOCK}
     * @param message The message
     */
    public DeadlockError( String message ) {
        super( message );
        m_deadlockType = DeadlockError.DEADLOCK;
    }

    /**
     * Construct a DeadlockError with a specific message
     * and a deadlock type
     * @param message The message
     * @param deadlockType The deadlock type.  One of:<BR>
     * {@link DeadlockError#OBJECT_DESTROYED}<BR>
     * {@link DeadlockError#DEADLOCK}<BR>
     * {@link DeadlockError#CANNOT_DISPATCH}<BR>
     * {@link DeadlockError#OPERATION_RETRY}
     */
    public DeadlockError( String message, int deadlockType ) {
        super( message );
        // The code is stored exactly as given, with no check that it is one of the four listed
        // constants.
        m_deadlockType = deadlockType;
    }


    /**
     * Get the deadlock type.
     * @return The deadlock type.  One of:<BR>
     * {@link DeadlockError#OBJECT_DESTROYED}<BR>
     * {@link DeadlockError#DEADLOCK}<BR>
     * {@link DeadlockError#CANNOT_DISPATCH}<BR>
     * {@link DeadlockError#OPERATION_RETRY}
     */
    public int getDeadlockType() {
        return m_deadlockType;
    }

    /**
     * This is the fixed version for Java serialization, so a stream written with a different value
     * fails to deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 1;

    /**
     * A constructor sets this once, and nothing changes it afterwards because there is no setter.
     */
    private int m_deadlockType;
}
