/*
 * Stand-in for the native engine ("javaservice"), which this project cannot
 * have: the plain in-memory store behind the stand-in natives. One JVM, no
 * shared memory, no cluster. It keeps the registered managed types, the
 * managed objects with their field slots, and the transactions with their
 * undo logs and object locks.
 */
package com.lanbeto.stub;

import com.lanbeto.ktvm.transaction.DeadlockError;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Engine
{
    /** Domain of the application's types; 1 is the system domain. */
    static final int DOMAIN = 2;

    /** A lock wait that lasts this long is reported as a deadlock. */
    static final long LOCK_TIMEOUT_MS = Long.getLong("com.lanbeto.stub.lockTimeoutMillis", 10000);

    /**
     * A registered managed or enum type, or, with no descriptor, a serialized one.
     */
    static final class Type
    {
        final String m_name;
        final int m_typeId = ++s_lastTypeId;
        final Type m_parent;
        final TypeDescriptor m_descriptor;
        /** Field of each slot number, inherited slots first. */
        final List<FieldDescriptor> m_slots = new ArrayList<>();
        Class<?> m_class;
        boolean m_isEnum;

        Type(String name, Type parent, TypeDescriptor descriptor)
        {
            m_name = name;
            m_parent = parent;
            m_descriptor = descriptor;
            if (parent != null)
            {
                m_slots.addAll(parent.m_slots);
            }
        }

        boolean isA(Type other)
        {
            for (Type t = this; t != null; t = t.m_parent)
            {
                if (t == other)
                {
                    return true;
                }
            }
            return false;
        }

        Class<?> javaClass()
        {
            if (m_class == null)
            {
                try
                {
                    m_class = Class.forName(m_name, true, ClassLoader.getSystemClassLoader());
                }
                catch (ClassNotFoundException ex)
                {
                    throw new NoClassDefFoundError(m_name);
                }
            }
            return m_class;
        }

        boolean flag(String name)
        {
            for (Type t = this; t != null; t = t.m_parent)
            {
                if ((Boolean) get(t.m_descriptor, name))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A managed object: its slots, state and locks.
     */
    static final class Obj
    {
        final long m_id = ++s_lastObjectId;
        final Type m_type;
        final Object[] m_slots;
        boolean m_complete;
        boolean m_deleted;
        Tx m_writer;
        final Set<Tx> m_readers = new LinkedHashSet<>();

        Obj(Type type)
        {
            m_type = type;
            m_slots = new Object[type.m_slots.size()];
            for (int i = 0; i < m_slots.length; i++)
            {
                m_slots[i] = defaultValue(type.m_slots.get(i).m_signature.charAt(0));
            }
        }

        byte[] ref()
        {
            return ByteBuffer.allocate(REFERENCE_SIZE).putLong(m_id).putInt(m_type.m_typeId)
                .putInt(DOMAIN).array();
        }
    }

    /**
     * A managed object reference stored in a slot or an array element.
     */
    static final class Handle
    {
        final long m_id;

        Handle(long id)
        {
            m_id = id;
        }
    }

    /**
     * A transaction: what it did, how to undo it and what to run at its end.
     */
    static final class Tx
    {
        final long m_id = ++s_lastTxId;
        final String m_name;
        final int m_isolation;
        final Thread m_thread = Thread.currentThread();
        String m_description;
        final ArrayDeque<Runnable> m_undo = new ArrayDeque<>();
        final Set<Obj> m_created = new LinkedHashSet<>();
        final Set<Obj> m_deleted = new LinkedHashSet<>();
        final Set<Obj> m_modified = new LinkedHashSet<>();
        final Set<Obj> m_locked = new LinkedHashSet<>();
        final Set<Obj> m_triggers = new LinkedHashSet<>();
        final List<Runnable> m_afterCommit = new ArrayList<>();
        /** The object this transaction waits to lock, if any. */
        Obj m_waitingFor;

        Tx(String name, int isolation)
        {
            m_name = name;
            m_isolation = isolation;
        }
    }

    static final int REFERENCE_SIZE = 24;
    static final Object LOCK = new Object();
    private static int s_lastTypeId = 1000;
    private static long s_lastObjectId;
    private static long s_lastTxId;
    static final Map<String, Type> s_types = new HashMap<>();
    static final Map<Integer, Type> s_typesById = new HashMap<>();
    static final Map<Long, Obj> s_objects = new LinkedHashMap<>();
    /** The type and method of each operation id. */
    static final Map<Integer, Object[]> s_operations = new HashMap<>();
    private static final ThreadLocal<Tx> s_current = new ThreadLocal<>();

    private Engine()
    {
    }

    /**
     * The stand-in's replacement of System.loadLibrary: every native is bound in Java.
     */
    public static void loadLibrary(String name)
    {
    }

    static Object defaultValue(char signature)
    {
        switch (signature)
        {
            case 'Z': return Boolean.FALSE;
            case 'B': return (byte) 0;
            case 'C': return (char) 0;
            case 'S': return (short) 0;
            case 'I': return 0;
            case 'J': return 0L;
            case 'F': return 0f;
            case 'D': return 0d;
            default: return null;
        }
    }

    static Type type(String name)
    {
        synchronized (LOCK)
        {
            return s_types.get(name);
        }
    }

    static Type type(int typeId)
    {
        synchronized (LOCK)
        {
            return s_typesById.get(typeId);
        }
    }

    static Type register(String name, Type parent, TypeDescriptor descriptor)
    {
        synchronized (LOCK)
        {
            Type type = new Type(name, parent, descriptor);
            s_types.put(name, type);
            s_typesById.put(type.m_typeId, type);
            return type;
        }
    }

    static int addOperation(Type type, com.lanbeto.platform.typedescriptor.MethodDescriptor md)
    {
        synchronized (LOCK)
        {
            int id = s_operations.size() + 1;
            s_operations.put(id, new Object[] { type, md });
            return id;
        }
    }

    //
    // Objects
    //

    /**
     * The live object a reference names, or null when it does not exist.
     */
    static long id(byte[] ref)
    {
        return ByteBuffer.wrap(ref).getLong();
    }

    static Obj find(byte[] ref)
    {
        return find(id(ref));
    }

    static Obj find(long id)
    {
        synchronized (LOCK)
        {
            Obj obj = s_objects.get(id);
            return (obj == null || obj.m_deleted) ? null : obj;
        }
    }

    static Obj obj(byte[] ref)
    {
        Obj obj = find(ref);
        if (obj == null)
        {
            throw new IllegalStateException("managed object does not exist");
        }
        return obj;
    }

    static Obj create(Class<?> klass)
    {
        Type type = type(klass.getName());
        if (type == null)
        {
            throw new IllegalStateException("type " + klass.getName() + " is not registered");
        }
        type.m_class = klass;
        Tx tx = tx();
        synchronized (LOCK)
        {
            Obj obj = new Obj(type);
            obj.m_writer = tx;
            tx.m_locked.add(obj);
            tx.m_created.add(obj);
            s_objects.put(obj.m_id, obj);
            tx.m_undo.push(() -> s_objects.remove(obj.m_id));
            return obj;
        }
    }

    static void delete(Obj obj)
    {
        Tx tx = tx();
        writeLock(tx, obj);
        synchronized (LOCK)
        {
            obj.m_deleted = true;
            tx.m_deleted.add(obj);
            tx.m_undo.push(() -> obj.m_deleted = false);
        }
    }

    /**
     * The Java object of a managed object: an instance of its class made without a
     * constructor, holding its reference.
     */
    static Object attach(Obj obj)
    {
        if (obj == null)
        {
            return null;
        }
        try
        {
            Object instance = unsafe().allocateInstance(obj.m_type.javaClass());
            Field reference = instance.getClass().getField("$m_objectReference");
            reference.setAccessible(true);
            reference.set(instance, obj.ref());
            return instance;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("cannot attach " + obj.m_type.m_name, ex);
        }
    }

    static Object attach(byte[] ref)
    {
        return attach(find(ref));
    }

    /**
     * Live, completed objects of the type and its subtypes, in creation order.
     */
    static List<Obj> objectsOf(String typeName)
    {
        synchronized (LOCK)
        {
            List<Obj> result = new ArrayList<>();
            Type type = s_types.get(typeName);
            for (Obj obj : s_objects.values())
            {
                if (type != null && obj.m_complete && !obj.m_deleted && obj.m_type.isA(type))
                {
                    result.add(obj);
                }
            }
            return result;
        }
    }

    //
    // Slots
    //

    static Object read(byte[] ref, long slot)
    {
        Obj obj = obj(ref);
        synchronized (LOCK)
        {
            return obj.m_slots[(int) slot];
        }
    }

    static void write(byte[] ref, long slot, Object value)
    {
        Obj obj = obj(ref);
        writeAccess(obj);
        synchronized (LOCK)
        {
            Object old = obj.m_slots[(int) slot];
            obj.m_slots[(int) slot] = value;
            tx().m_undo.push(() -> obj.m_slots[(int) slot] = old);
        }
    }

    /**
     * The array a slot holds, indexed down by the leading indices of a multi-dimensional
     * access.
     */
    static Object array(byte[] ref, long slot, int[] leading)
    {
        Object array = read(ref, slot);
        for (int i = 0; leading != null && i < leading.length; i++)
        {
            array = ((Object[]) array)[leading[i]];
        }
        if (array == null)
        {
            throw new NullPointerException("array field is null");
        }
        return array;
    }

    static Object readElement(byte[] ref, long slot, int[] leading, int index)
    {
        Object array = array(ref, slot, leading);
        synchronized (LOCK)
        {
            return Array.get(array, index);
        }
    }

    static void writeElement(byte[] ref, long slot, int[] leading, int index, Object value)
    {
        Object array = array(ref, slot, leading);
        writeAccess(obj(ref));
        synchronized (LOCK)
        {
            Object old = Array.get(array, index);
            Array.set(array, index, value);
            tx().m_undo.push(() -> Array.set(array, index, old));
        }
    }

    /**
     * The stored form of a reference value: a managed object becomes a Handle, and arrays and
     * dates are copied, so that the application's objects never alias the store.
     */
    static Object store(Object value)
    {
        if (value instanceof com.lanbeto.platform.ManagedMarker)
        {
            return new Handle(ByteBuffer.wrap(
                ((com.lanbeto.platform.ManagedMarker) value)._getObjectReference()).getLong());
        }
        if (value instanceof Date)
        {
            return ((Date) value).clone();
        }
        return copyArray(value, true);
    }

    /**
     * The application's form of a stored value.
     */
    static Object load(Object value)
    {
        if (value instanceof Handle)
        {
            return attach(find(((Handle) value).m_id));
        }
        if (value instanceof Date)
        {
            return ((Date) value).clone();
        }
        return copyArray(value, false);
    }

    private static Object copyArray(Object value, boolean toStore)
    {
        if (value == null || !value.getClass().isArray())
        {
            return value;
        }
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        if (!value.getClass().getComponentType().isPrimitive())
        {
            for (int i = 0; i < length; i++)
            {
                Object element = Array.get(value, i);
                Array.set(copy, i, toStore ? store(element) : load(element));
            }
        }
        else
        {
            System.arraycopy(value, 0, copy, 0, length);
        }
        return copy;
    }

    //
    // Transactions and locks
    //

    static Tx current()
    {
        return s_current.get();
    }

    static Tx tx()
    {
        Tx tx = s_current.get();
        if (tx == null)
        {
            throw new IllegalAccessError("no active transaction");
        }
        return tx;
    }

    static Tx begin(String name, int isolation)
    {
        Tx tx = new Tx(name, isolation);
        s_current.set(tx);
        return tx;
    }

    /**
     * Ends the current transaction: undoes it unless it committed, releases its locks and
     * forgets it.
     */
    static void end(Tx tx, boolean commit)
    {
        synchronized (LOCK)
        {
            if (commit)
            {
                for (Obj obj : tx.m_deleted)
                {
                    s_objects.remove(obj.m_id);
                }
            }
            else
            {
                while (!tx.m_undo.isEmpty())
                {
                    tx.m_undo.pop().run();
                }
            }
            for (Obj obj : tx.m_locked)
            {
                obj.m_readers.remove(tx);
                if (obj.m_writer == tx)
                {
                    obj.m_writer = null;
                }
            }
            LOCK.notifyAll();
        }
        s_current.remove();
    }

    /**
     * The write lock a change needs, and the record that the object was modified.
     */
    static void writeAccess(Obj obj)
    {
        Tx tx = tx();
        writeLock(tx, obj);
        synchronized (LOCK)
        {
            if (!tx.m_created.contains(obj))
            {
                tx.m_modified.add(obj);
            }
        }
    }

    static void readLock(Tx tx, Obj obj)
    {
        lock(tx, obj, false);
    }

    static void writeLock(Tx tx, Obj obj)
    {
        lock(tx, obj, true);
    }

    /**
     * Waits while another transaction holds a conflicting lock. A wait that cannot end, as
     * when the holder waits for this transaction, or that lasts past LOCK_TIMEOUT_MS, ends as a
     * DeadlockError, which Transaction.execute aborts and retries.
     */
    private static void lock(Tx tx, Obj obj, boolean write)
    {
        synchronized (LOCK)
        {
            long deadline = System.currentTimeMillis() + LOCK_TIMEOUT_MS;
            while (true)
            {
                Tx holder = conflict(tx, obj, write);
                if (holder == null)
                {
                    break;
                }
                if (waitsFor(holder, tx))
                {
                    throw deadlock(tx, obj, "deadlock detected");
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                {
                    throw deadlock(tx, obj, "lock wait timed out");
                }
                tx.m_waitingFor = obj;
                try
                {
                    LOCK.wait(left);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    throw deadlock(tx, obj, "lock wait interrupted");
                }
                finally
                {
                    tx.m_waitingFor = null;
                }
            }
            if (write)
            {
                obj.m_writer = tx;
            }
            else if (obj.m_writer != tx)
            {
                obj.m_readers.add(tx);
            }
            tx.m_locked.add(obj);
        }
    }

    private static Tx conflict(Tx tx, Obj obj, boolean write)
    {
        if (obj.m_writer != null && obj.m_writer != tx)
        {
            return obj.m_writer;
        }
        if (write)
        {
            for (Tx reader : obj.m_readers)
            {
                if (reader != tx)
                {
                    return reader;
                }
            }
        }
        return null;
    }

    /**
     * True when holder waits, directly or through other transactions, for a lock that tx
     * holds.
     */
    private static boolean waitsFor(Tx holder, Tx tx)
    {
        Set<Tx> seen = new LinkedHashSet<>();
        ArrayDeque<Tx> todo = new ArrayDeque<>();
        todo.add(holder);
        while (!todo.isEmpty())
        {
            Tx t = todo.pop();
            if (t == tx)
            {
                return true;
            }
            if (!seen.add(t) || t.m_waitingFor == null)
            {
                continue;
            }
            Obj wanted = t.m_waitingFor;
            if (wanted.m_writer != null && wanted.m_writer != t)
            {
                todo.add(wanted.m_writer);
            }
            for (Tx reader : wanted.m_readers)
            {
                if (reader != t)
                {
                    todo.add(reader);
                }
            }
        }
        return false;
    }

    private static DeadlockError deadlock(Tx tx, Obj obj, String what)
    {
        return new DeadlockError(what + ": transaction " + tx.m_id + " (" + tx.m_name
                                 + ") waiting to lock " + obj.m_type.m_name + " " + obj.m_id,
                                 DeadlockError.DEADLOCK);
    }

    //
    // Reflection on the project's non-public members
    //

    static Object get(Object target, String field)
    {
        try
        {
            return member(target.getClass(), field).get(target);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    static void set(Object target, String field, Object value)
    {
        try
        {
            member(target.getClass(), field).set(target, value);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static Field member(Class<?> klass, String name)
    {
        for (Class<?> c = klass; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException ex)
            {
                // look in the superclass
            }
        }
        throw new IllegalStateException("no field " + name + " in " + klass.getName());
    }

    /**
     * Calls a method that may not be public, on target or, for a static one, on a class.
     */
    static Object call(Object target, Class<?> klass, String name, Object... args)
    {
        for (Class<?> c = klass; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    try
                    {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                    catch (IllegalAccessException ex)
                    {
                        throw new IllegalStateException(ex);
                    }
                    catch (java.lang.reflect.InvocationTargetException ex)
                    {
                        throw sneaky(ex.getCause());
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name + " in " + klass.getName());
    }

    /**
     * Makes an instance through a constructor that may not be public.
     */
    static Object construct(Class<?> klass, Class<?>[] types, Object... args)
    {
        try
        {
            Constructor<?> c = klass.getDeclaredConstructor(types);
            c.setAccessible(true);
            return c.newInstance(args);
        }
        catch (java.lang.reflect.InvocationTargetException ex)
        {
            throw sneaky(ex.getCause());
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> RuntimeException sneaky(Throwable ex) throws E
    {
        throw (E) ex;
    }

    private static sun.misc.Unsafe unsafe() throws ReflectiveOperationException
    {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (sun.misc.Unsafe) f.get(null);
    }
}
