/*
 * Stand-in for the native engine ("javaservice"): the keys of the managed
 * types, shared by the key natives. There is no index: a query scans the
 * objects of the type, decodes the key data the Java side sends, compares,
 * and sorts by the key fields for ordered keys.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.KeyInfo;
import com.lanbeto.platform.ManagedMarker;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.KeyDescriptor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

final class KeyIndex
{
    // KeyQuery's field type codes.
    static final int TK_INVALID = 0;
    static final int TK_SHORT = 1;
    static final int TK_LONG = 2;
    static final int TK_LONGLONG = 3;
    static final int TK_FLOAT = 7;
    static final int TK_DOUBLE = 8;
    static final int TK_BOOLEAN = 9;
    static final int TK_REFERENCE = 12;
    static final int TK_ENUM = 14;
    static final int TK_STRING = 15;
    static final int TK_WCHAR = 22;
    static final int TK_DATE = 27;
    static final int TK_BINARY = 28;
    static final int TK_BYTE = 29;

    // KeyQuery's comparison, lock, order and range query codes.
    static final int EQ = 1;
    static final int NEQ = 2;
    static final int GTE = 3;
    static final int GT = 4;
    static final int LTE = 5;
    static final int LT = 6;
    static final int READ_LOCK = 1;
    static final int WRITE_LOCK = 2;
    static final int ASCENDING = 1;
    static final int MINIMUM = 2;
    static final int MAXIMUM = 3;

    /**
     * A field of a key: its bare name, slot number and type code.
     */
    static final class Field
    {
        final String m_name;
        final int m_slot;
        final int m_code;
        final FieldDescriptor m_descriptor;

        Field(String name, int slot, FieldDescriptor descriptor)
        {
            m_name = name;
            m_slot = slot;
            m_descriptor = descriptor;
            m_code = code(descriptor);
        }
    }

    /**
     * A key as its type declares it.
     */
    static final class Key
    {
        final int m_id = s_lastKeyId.incrementAndGet();
        final Engine.Type m_owner;
        final KeyDescriptor m_descriptor;
        final Field[] m_fields;

        Key(Engine.Type owner, KeyDescriptor descriptor)
        {
            m_owner = owner;
            m_descriptor = descriptor;
            String[] scoped = descriptor.getFields();
            m_fields = new Field[scoped.length];
            for (int i = 0; i < scoped.length; i++)
            {
                String iface = scoped[i].substring(0, scoped[i].indexOf("::"));
                String name = scoped[i].substring(scoped[i].indexOf("::") + 2);
                m_fields[i] = field(owner, iface, name);
            }
        }
    }

    private static final AtomicInteger s_lastKeyId = new AtomicInteger();
    private static final Map<String, Key> s_keys = new HashMap<>();
    private static final Map<Integer, Key> s_keysById = new HashMap<>();

    private KeyIndex()
    {
    }

    //
    // Types and keys
    //

    /**
     * The registered type of a class name; a class not loaded yet is loaded first.
     */
    static Engine.Type type(String className)
    {
        if (Engine.type(className) == null)
        {
            try
            {
                Class.forName(className, false, ClassLoader.getSystemClassLoader());
            }
            catch (ClassNotFoundException ex)
            {
                return null;
            }
        }
        return Engine.type(className);
    }

    static Key key(int keyId)
    {
        synchronized (Engine.LOCK)
        {
            return s_keysById.get(keyId);
        }
    }

    /**
     * The key of the type or of one of its parents with this name, or null.
     */
    static Key find(Engine.Type type, String keyName)
    {
        for (Key key : keys(type))
        {
            if (key.m_descriptor.m_name.equals(keyName))
            {
                return key;
            }
        }
        return null;
    }

    /**
     * The keys of the type and of its parents.
     */
    static List<Key> keys(Engine.Type type)
    {
        List<Key> keys = new ArrayList<>();
        for (Engine.Type t = type; t != null; t = t.m_parent)
        {
            for (KeyDescriptor kd : t.m_descriptor.getKeyList())
            {
                String name = t.m_name + "." + kd.m_name;
                Key key;
                synchronized (Engine.LOCK)
                {
                    key = s_keys.get(name);
                }
                if (key == null)
                {
                    // Made outside the store's monitor: finding a field's class may load it.
                    key = new Key(t, kd);
                    synchronized (Engine.LOCK)
                    {
                        if (s_keys.putIfAbsent(name, key) == null)
                        {
                            s_keysById.put(key.m_id, key);
                        }
                        key = s_keys.get(name);
                    }
                }
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * The field named in a key as "iface::field": a field of the type of the chain whose
     * interface is iface.
     */
    private static Field field(Engine.Type owner, String iface, String name)
    {
        for (Engine.Type t = owner; t != null; t = t.m_parent)
        {
            if (!t.m_descriptor.m_interface.equals(iface))
            {
                continue;
            }
            int first = (t.m_parent == null) ? 0 : t.m_parent.m_slots.size();
            for (int slot = first; slot < t.m_slots.size(); slot++)
            {
                if (t.m_slots.get(slot).m_name.equals(name))
                {
                    return new Field(name, slot, t.m_slots.get(slot));
                }
            }
        }
        throw new IllegalStateException("no key field " + iface + "::" + name);
    }

    /**
     * The type code of a field, TK_INVALID for a type that cannot be a key field.
     */
    static int code(FieldDescriptor fd)
    {
        switch (fd.m_signature)
        {
            case "Z": case "Ljava/lang/Boolean;": return TK_BOOLEAN;
            case "B": case "Ljava/lang/Byte;": return TK_BYTE;
            case "C": case "Ljava/lang/Character;": return TK_WCHAR;
            case "S": case "Ljava/lang/Short;": return TK_SHORT;
            case "I": case "Ljava/lang/Integer;": return TK_LONG;
            case "J": case "Ljava/lang/Long;": return TK_LONGLONG;
            case "F": case "Ljava/lang/Float;": return TK_FLOAT;
            case "D": case "Ljava/lang/Double;": return TK_DOUBLE;
            case "Ljava/lang/String;": return TK_STRING;
            case "Ljava/util/Date;": return TK_DATE;
            case "[B": return TK_BINARY;
            default:
                break;
        }
        if (fd.m_signature.startsWith("["))
        {
            return TK_INVALID;
        }
        Class<?> klass = fieldClass(fd);
        return klass.isEnum() ? TK_ENUM
            : ManagedMarker.class.isAssignableFrom(klass) ? TK_REFERENCE : TK_INVALID;
    }

    private static Class<?> fieldClass(FieldDescriptor fd)
    {
        try
        {
            return Class.forName(fd.m_type, false, ClassLoader.getSystemClassLoader());
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(fd.m_type);
        }
    }

    //
    // Values. A key value is compared in a plain form: numbers, booleans and characters
    // boxed, a String (null as ""), an enum as its value, a Date as its milliseconds, a
    // managed reference as its object id (null as 0) and a byte[] as a ByteBuffer.
    //

    /**
     * The key values of an object.
     */
    static Object[] values(Key key, Engine.Obj obj)
    {
        Object[] values = new Object[key.m_fields.length];
        synchronized (Engine.LOCK)
        {
            for (int i = 0; i < values.length; i++)
            {
                values[i] = plain(key.m_fields[i].m_code, obj.m_slots[key.m_fields[i].m_slot]);
            }
        }
        return values;
    }

    private static Object plain(int code, Object value)
    {
        if (value == null)
        {
            return (code == TK_STRING) ? "" : (code == TK_REFERENCE) ? (Object) 0L
                : (code == TK_BINARY) ? ByteBuffer.wrap(new byte[0]) : null;
        }
        Number n = (value instanceof Boolean || value instanceof Character
                    || value instanceof Number) ? NativeRuntimeStub.number(value) : null;
        switch (code)
        {
            case TK_BOOLEAN: return n.intValue() != 0;
            case TK_BYTE: return n.byteValue();
            case TK_WCHAR: return (char) n.intValue();
            case TK_SHORT: return n.shortValue();
            case TK_LONG: return n.intValue();
            case TK_LONGLONG: return n.longValue();
            case TK_FLOAT: return n.floatValue();
            case TK_DOUBLE: return n.doubleValue();
            case TK_ENUM: return ((Enum<?>) value).ordinal();
            case TK_DATE: return ((Date) value).getTime();
            case TK_BINARY: return ByteBuffer.wrap((byte[]) value);
            case TK_REFERENCE: return ((Engine.Handle) value).m_id;
            default: return value;
        }
    }

    /**
     * The stored form of a plain value, for a slot of this field.
     */
    static Object stored(FieldDescriptor fd, int code, Object value)
    {
        switch (code)
        {
            case TK_ENUM: return fieldClass(fd).getEnumConstants()[(Integer) value];
            case TK_DATE: return new Date((Long) value);
            case TK_BINARY:
                ByteBuffer b = (ByteBuffer) value;
                return Arrays.copyOfRange(b.array(), b.position(), b.limit());
            case TK_REFERENCE: return ((Long) value == 0L) ? null : new Engine.Handle((Long) value);
            default: return value;
        }
    }

    /**
     * The values of the first depth fields held by key data, fewer when the data ends
     * before.
     */
    static Object[] decode(Key key, byte[] data, int depth)
    {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < depth && i < key.m_fields.length && b.hasRemaining(); i++)
        {
            values.add(read(b, key.m_fields[i].m_code));
        }
        return values.toArray();
    }

    static Object read(ByteBuffer b, int code)
    {
        switch (code)
        {
            case TK_BOOLEAN: return b.get() != 0;
            case TK_BYTE: return b.get();
            case TK_WCHAR: return (char) b.getInt();
            case TK_SHORT: return b.getShort();
            case TK_LONG: case TK_ENUM: return b.getInt();
            case TK_LONGLONG: case TK_DATE: return b.getLong();
            case TK_FLOAT: return b.getFloat();
            case TK_DOUBLE: return b.getDouble();
            case TK_REFERENCE:
                byte[] ref = new byte[Engine.REFERENCE_SIZE];
                b.get(ref);
                return Engine.id(ref);
            case TK_STRING: case TK_BINARY:
                byte[] bytes = new byte[(int) b.getLong()];
                b.get(bytes);
                return (code == TK_STRING) ? new String(bytes, StandardCharsets.UTF_8)
                    : ByteBuffer.wrap(bytes);
            default:
                throw new IllegalArgumentException("type code " + code + " cannot be decoded");
        }
    }

    /**
     * Key data for the values, laid out as the Java side lays it out.
     */
    static byte[] encode(Key key, Object[] values)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++)
        {
            int code = key.m_fields[i].m_code;
            Object v = values[i];
            ByteBuffer b = ByteBuffer.allocate(Engine.REFERENCE_SIZE).order(ByteOrder.nativeOrder());
            if (v == null)
            {
                b.position(size(code));
            }
            else if (code == TK_STRING || code == TK_BINARY)
            {
                byte[] bytes = (code == TK_STRING) ? ((String) v).getBytes(StandardCharsets.UTF_8)
                    : (byte[]) stored(key.m_fields[i].m_descriptor, code, v);
                b.putLong(bytes.length);
                out.write(b.array(), 0, b.position());
                out.write(bytes, 0, bytes.length);
                continue;
            }
            else if (code == TK_REFERENCE)
            {
                synchronized (Engine.LOCK)
                {
                    Engine.Obj obj = Engine.s_objects.get((Long) v);
                    b.put((obj == null) ? new byte[Engine.REFERENCE_SIZE] : obj.ref());
                }
            }
            else if (v instanceof Boolean)
            {
                b.put((byte) (((Boolean) v) ? 1 : 0));
            }
            else if (v instanceof Character)
            {
                b.putInt((Character) v);
            }
            else if (v instanceof Byte)
            {
                b.put((Byte) v);
            }
            else if (v instanceof Short)
            {
                b.putShort((Short) v);
            }
            else if (v instanceof Integer)
            {
                b.putInt((Integer) v);
            }
            else if (v instanceof Long)
            {
                b.putLong((Long) v);
            }
            else if (v instanceof Float)
            {
                b.putFloat((Float) v);
            }
            else
            {
                b.putDouble((Double) v);
            }
            out.write(b.array(), 0, b.position());
        }
        return out.toByteArray();
    }

    /**
     * The size KeyQuery gives a field when it places a filter value at its offset.
     */
    private static int size(int code)
    {
        switch (code)
        {
            case TK_BOOLEAN: case TK_BYTE: return 1;
            case TK_SHORT: return 2;
            case TK_LONG: case TK_ENUM: case TK_WCHAR: case TK_FLOAT: return 4;
            case TK_LONGLONG: case TK_DOUBLE: case TK_DATE: case TK_STRING: return 8;
            case TK_REFERENCE: return Engine.REFERENCE_SIZE;
            default: return 0;
        }
    }

    //
    // Matching and order
    //

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b)
    {
        if (a == null || b == null)
        {
            return (a == b) ? 0 : (a == null) ? -1 : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    static boolean holds(int comparison, int rop)
    {
        switch (rop)
        {
            case EQ: return comparison == 0;
            case NEQ: return comparison != 0;
            case GTE: return comparison >= 0;
            case GT: return comparison > 0;
            case LTE: return comparison <= 0;
            case LT: return comparison < 0;
            default: throw new IllegalArgumentException("comparison code " + rop);
        }
    }

    /**
     * A key bound of depth fields: the leading fields are equal and the last one compares by
     * rop. A bound with no value matches every object.
     */
    static Predicate<Object[]> bound(Key key, int depth, int rop, byte[] data)
    {
        Object[] bound = decode(key, data, depth);
        return values -> {
            for (int i = 0; i < bound.length; i++)
            {
                int c = compare(values[i], bound[i]);
                if ((i < bound.length - 1) ? c != 0 : !holds(c, rop))
                {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * The test with the filters applied: a filter drops the objects whose field at its depth
     * compares by its operator with its value, which follows padding for the fields before.
     */
    static Predicate<Object[]> filtered(Key key, Predicate<Object[]> test, KeyInfo[] filters)
    {
        for (int f = 0; filters != null && f < filters.length; f++)
        {
            int depth = filters[f].getKeyDepth();
            int rop = filters[f].getROP();
            ByteBuffer b = ByteBuffer.wrap(filters[f].getKeyData()).order(ByteOrder.nativeOrder());
            for (int i = 0; i < depth; i++)
            {
                b.position(b.position() + size(key.m_fields[i].m_code));
            }
            Object value = read(b, key.m_fields[depth].m_code);
            test = test.and(values -> !holds(compare(values[depth], value), rop));
        }
        return test;
    }

    static Comparator<Engine.Obj> order(Key key)
    {
        return (a, b) -> {
            Object[] va = values(key, a);
            Object[] vb = values(key, b);
            for (int i = 0; i < va.length; i++)
            {
                int c = compare(va[i], vb[i]);
                if (c != 0)
                {
                    return c;
                }
            }
            return 0;
        };
    }

    /**
     * The objects of the type that pass the test, in key order for an ordered key.
     */
    static List<Engine.Obj> select(Engine.Type type, Key key, Predicate<Object[]> test)
    {
        List<Engine.Obj> found = new ArrayList<>();
        for (Engine.Obj obj : Engine.objectsOf(type.m_name))
        {
            if (test.test(values(key, obj)))
            {
                found.add(obj);
            }
        }
        if (key.m_descriptor.m_isOrdered)
        {
            found.sort(order(key));
        }
        return found;
    }

    /**
     * The Java object of a found object, locked as asked, or null when, once locked, it no
     * longer exists or no longer passes the test.
     */
    static Object attach(Engine.Obj obj, Key key, Predicate<Object[]> test, int objLock)
    {
        if (objLock == READ_LOCK)
        {
            Engine.readLock(Engine.tx(), obj);
        }
        else if (objLock == WRITE_LOCK)
        {
            Engine.writeLock(Engine.tx(), obj);
        }
        if (Engine.find(obj.m_id) == null)
        {
            return null;
        }
        return test.test(values(key, obj)) ? Engine.attach(obj) : null;
    }

    /**
     * The first of the objects that can be attached, or null.
     */
    static Object first(List<Engine.Obj> found, Key key, Predicate<Object[]> test, int objLock)
    {
        for (Engine.Obj obj : found)
        {
            Object attached = attach(obj, key, test, objLock);
            if (attached != null)
            {
                return attached;
            }
        }
        return null;
    }

    /**
     * No other object of a unique key's type may have the object's value of that key.
     */
    static void checkUnique(Engine.Obj obj)
    {
        for (Key key : keys(obj.m_type))
        {
            if (!key.m_descriptor.m_isUnique)
            {
                continue;
            }
            Object[] mine = values(key, obj);
            for (Engine.Obj other : Engine.objectsOf(key.m_owner.m_name))
            {
                if (other != obj && Arrays.equals(values(key, other), mine))
                {
                    throw new ObjectNotUniqueError("an object of " + key.m_owner.m_name
                        + " already has the value " + Arrays.toString(mine) + " of unique key "
                        + key.m_descriptor.m_name);
                }
            }
        }
    }
}
