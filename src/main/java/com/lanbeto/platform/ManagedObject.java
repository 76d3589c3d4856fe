package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Managed;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Utility methods for Managed objects.
 */
@Managed
public class ManagedObject
{
    /**
     * Create an enumeration of all Objects of the given class.
     *
     * @param klass the class that the enumeration will contain instances of.
     * @throws ManagedClassError klass Class was not a loaded Managed Class.
     *
     */

    public static <T> Iterable<T> extent(Class<T> klass)
        throws ManagedClassError
    {
        // Objects are returned unlocked.
        return extent(klass, LockMode.NOLOCK);
    }

    public static <T> Iterable<T> extent(Class<T> klass, LockMode objectLock)
        throws ManagedClassError
    {
        checkManagedClass(klass, "extent");
        // ManagedObject itself is rejected even though it passes the managed class check.
        if (klass.equals(ManagedObject.class))
        {
            throw new ManagedClassError("extent class cannot be " +
                                         ManagedObject.class.getName() +
                                         ".");
        }

        // No objects are read yet: each call to iterator() opens its own native cursor.
        return new Extent<T>(klass.getName(), objectLock);
    }

    /**
     * Create an enumeration of all Objects of the given class, potentially
     * including objects retrieved by a distributed query,
     * as specified by the queryScope parameter.
     *
     * @param klass the class that the enumeration will contain instances of.
     * @param queryScope scope of data to retrieve
     * @param objectLock Lock to apply to each object returned in the Extent
     * @throws ManagedClassError klass Class was not a loaded Managed Class
     * @throws IllegalArgumentException queryScope is invalid.
     * @throws ResourceUnavailableException Distributed query failed.
     */
    public static <T> Iterable<T> extent(Class<T> klass, QueryScope queryScope,
                                         LockMode objectLock)
        throws ManagedClassError, IllegalArgumentException,
        ResourceUnavailableException
    {
        checkManagedClass(klass, "extent");
        if (klass.equals(ManagedObject.class))
        {
            throw new ManagedClassError("extent class cannot be " +
                                         ManagedObject.class.getName() +
                                         ".");
        }

        // A null queryScope throws NullPointerException here. For non-local scopes, remote objects
        // are loaded before the extent is built.
        if (queryScope.getScope() != QueryScope.Scope.LOCAL)
        {
            initializeDistributedQuery();
            queryScope.audit();
            // If no DistributedQuery could be installed, the extent silently covers local objects
            // only.
            if (m_distributedQuery != null)
            {
                TypeDescriptor td = TypeDescriptor.getDescriptor(klass);
                m_distributedQuery.loadObjectExtent
                    (queryScope,
                     td.m_domainId,
                     td.m_typeId,
                     KeyQuery.mapObjectLock(objectLock));
            }
        }

        return new Extent<T>(klass.getName(), objectLock);
    }

    /**
     * Returns a hash code value for the <CODE>o</CODE> object.
     *
     * @param o the Object to get and return the hash code value for.
     * @return a hash code value for the <CODE>o</CODE> Object.
     * @throws ManagedClassError o Object is not Managed.
     */
    public static int hashCode(Object o)
        throws ManagedClassError
    {
        // Hashes the reference bytes, which keeps it consistent with equals. Throws for objects
        // that are not Managed or not fully constructed.
        return Arrays.hashCode(getObjectReference(o, "hashCode"));
    }

    /**
     * Never throws for unmanaged objects; they are equal only to themselves. Managed objects that
     * are not fully constructed still throw ManagedClassError.
     */
    public static boolean equals(Object o1, Object o2)
    {
        if (o1 == o2)
        {
            return true;
        }
        else if ((o1 == null) || (o2 == null))
        {
            return false;
        }
        // Only Managed objects are compared by object reference
        else if (isManaged(o1) && isManaged(o2))
        {
            return Arrays.equals(getObjectReference(o1, "equals"),
                                 getObjectReference(o2, "equals"));
        }
        else
        {
            return false;
        }
    }

    /**
     * Determines if the specified <CODE>operand</CODE> Object is a Managed Object.
     *
     * @param operand the Object to check and return the Managed Object result.
     * @return <CODE>true</CODE> if the <CODE>operand</CODE> is a Managed Object,
     *         <CODE>false</CODE> otherwise.
     */
    public static boolean isManaged(Object operand)
    {
        return operand instanceof ManagedMarker;
    }

    /**
     * Determines if the specified <CODE>klass</CODE> is a Managed Object Class.
     *
     * @param klass the Class that represents the class type of an object.
     * @return <CODE>true</CODE> if <CODE>klass</CODE> is a Managed Object class,
     *         <CODE>false</CODE> otherwise.
     */
    public static boolean isManagedClass(Class<?> klass)
    {
        // A null klass throws NullPointerException.
        return ManagedMarker.class.isAssignableFrom(klass);
    }

    /**
     * Determines if the class of the specified <CODE>klass</CODE> is partitioned.
     *
     * @param klass the Class to inspect.
     * @throws ManagedClassError klass Class was not a loaded Managed Class
     */
    public static boolean isPartitioned(Class<?> klass)
    {
        checkManagedClass(klass, "isPartitioned");
        return NativeRuntime.isPartitioned(klass.getName());
    }

    /**
     * Checks if <CODE>o</CODE> is a Managed Object throwing a
     * <CODE>ManagedClassError</CODE> if it is not.
     *
     * @throws ManagedClassError The method was passed an operand that was not a
     *                           Managed Object.
     */
    static void checkManagedObject(Object o, String methodName)
        throws ManagedClassError
    {
        // A null o also fails this test, and then getClass() throws NullPointerException instead
        // of ManagedClassError.
        if (!isManaged(o))
        {
            throw new ManagedClassError(
                "Class " + o.getClass().getName() +
                " is not Managed. Method " + methodName +
                "() can only be applied to Managed classes.");
        }
    }

    /**
     * Checks to see if <code>klass</code> is a managed class and throws a
     * <CODE>ManagedClassError</CODE> if it is not.
     *
     * @param klass The <CODE>Class</CODE> that should be managed.
     * @param methodName name of the calling method for the error message
     * @throws ManagedClassError thrown if klass is not managed
     */
    static void checkManagedClass(Class<?> klass, String methodName)
        throws ManagedClassError
    {
        if (!isManagedClass(klass))
        {
            throw new ManagedClassError(
                "Class " + klass.getName() +
                " is not Managed. Method " + methodName +
                "() can only be applied to Managed classes.");
        }
    }

    /**
     * Retrieves the object reference in bytes of
     * the <CODE>o</CODE> Object.
     *
     * @param o the Managed Object.
     * @return byte array representing the given object.
     */
    public static byte[] getObjectReference(Object o)
    {
        // No checks: an unmanaged object throws ClassCastException, and an object that is not
        // fully constructed returns null.
        return ((ManagedMarker) o)._getObjectReference();
    }

    /**
     * Retrieves an object reference in bytes, checking that the
     * object is Managed and fully constructed.
     *
     * @param o the Managed Object.
     * @param caller name of the calling method for the error message
     * @return byte array representing the given object.
     */
    static byte[] getObjectReference(Object o, String caller)
        throws ManagedClassError
    {
        // Verify that the object is Managed.
        checkManagedObject(o, caller);
        byte[] objRef = ((ManagedMarker)o)._getObjectReference();
        // A null reference means the constructor has not finished.
        if (objRef == null)
        {
            throw new ManagedClassError
                ("Method " + caller +
                 "() called before the Managed object was fully contstructed.");
        }
        return ((ManagedMarker)o)._getObjectReference();
    }

    /**
     * Delete the <CODE>operand</CODE> Managed Object.
     *
     * @param operand Object to delete.
     * @throws ManagedClassError operand Object was not a loaded Managed Class.
     */
    public static void delete(Object operand)
        throws ManagedClassError
    {
        NativeRuntime.deleteSMObject(getObjectReference(operand,"delete"));
    }

    /**
     * Obtain the database reference to an object.
     *
     * @param operand Object for which the database reference will be returned.
     * @return String that is the serialized representation of the Object's
     *         database reference, or an empty string for null.
     */
    public static String objectToReference(Object operand)
    {
        // A null operand maps to an empty string without calling the runtime.
        String refStr = "";

        if (operand != null)
        {
            refStr = NativeRuntime.objectToReference(getObjectReference(operand, "objectToReference"));
        }

        return refStr;
    }

    /**
     * Obtain an ObjectDatabase Object from a database reference.
     * This version is equivalent to <code>referenceToObject(null, refStr)</code>.
     *
     * @param refStr String that is the serialized representation of an Object's
     *               database reference.
     * @return ObjectDatabase the Object represented by the refStr which can be cast to it's exact
     *         Class type.
     */
    public static Object referenceToObject(String refStr)
    {
        // A null string maps to null without calling the runtime.
        if (refStr == null)
        {
            return null;
        }

        return NativeRuntime.referenceToObject(null, refStr);
    }

    /**
     * Obtain an ObjectDatabase Object from a database reference.
     *
     * @param klass expected class of the database object.
     * @param refStr String that is the serialized representation of an Object's
     *               database reference.
     * @return ObjectDatabase the Object represented by the refStr which can be cast to it's exact
     *         Class type.
     */
    public static Object referenceToObject(Class<?> klass, String refStr)
    {
        if (refStr == null)
        {
            return null;
        }

        return NativeRuntime.referenceToObject(klass, refStr);
    }

    // Number of instances of the given Managed class
    public static int cardinality(Class<?> klass)
        throws ManagedClassError
    {
        checkManagedClass(klass, "cardinality");

        return NativeRuntime.cardinality(klass.getName());
    }

    // Number of instances, after loading those in the given query scope
    public static int cardinality(Class<?> klass, QueryScope queryScope)
        throws ManagedClassError, IllegalArgumentException,
        ResourceUnavailableException
    {
        checkManagedClass(klass, "cardinality");

        // Same distributed loading as extent, so the count includes the remote objects just
        // loaded.
        if (queryScope.getScope() != QueryScope.Scope.LOCAL)
        {
            initializeDistributedQuery();
            queryScope.audit();
            if (m_distributedQuery != null)
            {
                TypeDescriptor td = TypeDescriptor.getDescriptor(klass);
                m_distributedQuery.loadObjectExtent
                    (queryScope,
                     td.m_domainId,
                     td.m_typeId,
                     KeyQuery.mapObjectLock(LockMode.NOLOCK));
            }
        }

        return NativeRuntime.cardinality(klass.getName());
    }

    /**
     * Checks whether this Object is empty.  If <code>operand</code> is null,
     * a true value is returned.  If <code>operand</code> is non-null, then this method
     * returns the result of <code>NativeRuntime.isEmpty(getObjectReference(operand, "isEmpty"))</code>
     *
     * @param operand the Object to be tested
     * @return true if this Object is empty (i.e. has no reference to a Database Object).
     */
    public static boolean isEmpty(Object operand)
        throws ManagedClassError
    {
        // A null operand counts as empty; a non-null unmanaged one throws ManagedClassError.
        if (operand == null)
        {
            return true;
        }

        return NativeRuntime.isEmpty(getObjectReference(operand, "isEmpty"));
    }

    /**
     * Once a DistributedQuery is set, initializeDistributedQuery no longer tries to load one.
     */
    public static void setDistributedQuery(DistributedQuery distributedQuery)
    {
        m_distributedQuery = distributedQuery;
    }

    static DistributedQuery getDistributedQuery()
    {
        return m_distributedQuery;
    }

    /**
     * Every failure is swallowed; callers check m_distributedQuery afterwards and fall back to
     * local data while it is still null.
     */
    static synchronized void initializeDistributedQuery()
    {
        // Try to load the PartitionManager.
        if (m_distributedQuery == null)
        {
            // Loaded by name to avoid cross-package references.
            String pmClass =
                ("com.lanbeto.platform.highavailability.PartitionManager");
            try
            {
                Class<?> cls = Class.forName(pmClass);
                // Needs a public static no-argument initialize method; it is invoked with a null
                // receiver.
                Method im = cls.getMethod("initialize");
                im.setAccessible(true);
                im.invoke(null);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Holds only the type name and lock mode; every iteration gets a fresh native cursor.
     */
    static class Extent<T>
        implements Iterable<T>
    {
        /**
         * Construct an extent of the given class type.
         *
         * @param typeName Database Class type.
         */
        Extent(String typeName, LockMode objectLockMode)
        {
            m_typeName = typeName;
            m_objectLockMode = objectLockMode;
        }

        @Override
        public Iterator<T> iterator()
        {
            return new ExtentIterator<T>(m_typeName, m_objectLockMode);
        }

        private String m_typeName;
        private LockMode m_objectLockMode;
    }

    /**
     * Iterates the objects of an extent, skipping empty objects and
     * locking each returned object as requested.
     */
    private static class ExtentIterator<T>
        implements Iterator<T>
    {
        ExtentIterator(String typeName, LockMode objectLockMode)
        {
            m_objectLockMode = objectLockMode;
            // The native side receives the ordinal, so it depends on the declaration order of
            // LockMode.
            m_cHandle = _new(typeName, objectLockMode.ordinal());
            m_next = null;
        }

        @Override
        public boolean hasNext()
        {
            // Prefetches one object, so repeated hasNext calls do not advance the cursor.
            if (m_next == null)
            {
                getNext();
            }

            return m_next != null;
        }

        @Override
        public T next()
        {
            if (m_next == null)
            {
                getNext();
            }
            if (m_next == null)
            {
                throw new NoSuchElementException();
            }
            else
            {
                T t = m_next;
                m_next = null;
                // The lock is taken only when the object is returned, not when hasNext prefetches
                // it.
                if (m_objectLockMode == LockMode.READLOCK)
                {
                    Transaction.readLockObject(t);
                }
                else if (m_objectLockMode == LockMode.WRITELOCK)
                {
                    Transaction.writeLockObject(t);
                }
                else
                {
                    assert m_objectLockMode == LockMode.NOLOCK;
                }
                return t;
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void finalize()
        {
            // Releases the native cursor when an iteration is abandoned before the end.
            dispose();
        }

        private void dispose()
        {
            // Zeroing the handle makes dispose safe to call twice, from getNext and then from
            // finalize.
            if (m_cHandle != 0)
            {
                _delete(m_cHandle);
            }
            m_cHandle = 0;
        }

        private void getNext()
        {
            assert m_next == null;
            if (m_cHandle != 0)
            {
                m_next = _next(m_cHandle);
                // Empty objects are skipped, so next never returns an object that has no database
                // object.
                while (m_next != null && ManagedObject.isEmpty(m_next))
                {
                    m_next = _next(m_cHandle);
                }
                if (m_next == null)
                {
                    // Releases the cursor as soon as the end is reached; after that, getNext
                    // leaves m_next null.
                    dispose();
                }
            }
        }

        native long _new(String typeName, int objectLock);
        native T _next(long cHandle);
        native void _delete(long cHandle);

        private LockMode m_objectLockMode;
        private long m_cHandle;
        private T m_next;
    }

    /**
     * Add a TransactionTriggers to an object
     */
    static void enableTriggers(TransactionTriggers obj){
        // Unchecked cast: obj must implement ManagedMarker.
        NativeRuntime.enableTriggers(getObjectReference(obj));
    }

    static DistributedQuery m_distributedQuery = null;

    /**
     * Sets the thread context class loader to the loader of this class.
     */
    private static void setContextClassLoader()
    {
        // The class must not come from the bootstrap loader, which shows up as a null loader.
        assert ManagedObject.class.getClassLoader() != null;
        Thread.currentThread().setContextClassLoader(ManagedObject.class.getClassLoader());
    }
}
