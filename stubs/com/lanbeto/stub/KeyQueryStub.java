/*
 * Stand-in for the native engine ("javaservice"): the key natives of
 * platform.KeyQuery, over the objects of the Engine's store.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.KeyIllegalFieldError;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Answers key lookups over the objects of the Engine's store through KeyIndex. An exact attach, a
 * minimum and a maximum each take the first match that KeyIndex.first accepts from
 * KeyIndex.select, and the maximum reverses that list first. _createObject writes the decoded key
 * values and the create values into their slots under Engine.LOCK. It then completes the object,
 * and completion runs checkUnique, so a duplicate unique key drops the new object and rethrows.
 */
public final class KeyQueryStub
{
    private KeyQueryStub()
    {
    }

    /**
     * A completed object must not repeat the value of a unique key. One that does is dropped,
     * as its constructor does not cancel it for a failed completion.
     */
    static void checkUnique(Engine.Obj obj)
    {
        try
        {
            KeyIndex.checkUnique(obj);
        }
        catch (ObjectNotUniqueError ex)
        {
            NativeRuntimeStub.cancelSMObject(obj.ref());
            throw ex;
        }
    }

    /**
     * Fills KeyQuery's KeyDescriptor for its class and key name; false for an unknown key.
     */
    @SuppressWarnings("unchecked")
    public static boolean _getKeyDescriptor(Object self, Object descriptor)
    {
        Engine.Type type = KeyIndex.type((String) Engine.get(descriptor, "m_className"));
        KeyIndex.Key key = (type == null) ? null
            : KeyIndex.find(type, (String) Engine.get(descriptor, "m_keyName"));
        if (key == null)
        {
            return false;
        }
        Class<?> fieldClass;
        try
        {
            fieldClass = Class.forName("com.lanbeto.platform.KeyQuery$FieldDescriptor", false,
                                       descriptor.getClass().getClassLoader());
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        List<Object> fields = (List<Object>) Engine.get(descriptor, "m_fields");
        for (KeyIndex.Field field : key.m_fields)
        {
            fields.add(Engine.construct(fieldClass, new Class<?>[] { String.class, int.class },
                                        field.m_name, field.m_code));
        }
        Engine.set(descriptor, "m_ordered", key.m_descriptor.m_isOrdered);
        Engine.set(descriptor, "m_unique", key.m_descriptor.m_isUnique);
        Engine.set(descriptor, "m_objDomainId", Engine.DOMAIN);
        Engine.set(descriptor, "m_objTypeId", type.m_typeId);
        Engine.set(descriptor, "m_keyDomainId", Engine.DOMAIN);
        Engine.set(descriptor, "m_keyTypeId", key.m_id);
        return true;
    }

    /**
     * The object with exactly this key value, or null.
     */
    public static Object _attachObject(Object self, Class<?> klass, int objDomainId,
                                       int objTypeId, int keyDomainId, int keyTypeId,
                                       byte[] keyData, int objLock)
    {
        KeyIndex.Key key = KeyIndex.key(keyTypeId);
        Predicate<Object[]> test =
            KeyIndex.bound(key, key.m_fields.length, KeyIndex.EQ, keyData);
        return KeyIndex.first(KeyIndex.select(Engine.type(objTypeId), key, test), key, test,
                              objLock);
    }

    public static Object _attachMinimum(Object self, int objDomainId, int objTypeId,
                                        int keyDomainId, int keyTypeId, int keyDepth, int rop,
                                        byte[] keyData, int objLock)
    {
        KeyIndex.Key key = KeyIndex.key(keyTypeId);
        Predicate<Object[]> test = KeyIndex.bound(key, keyDepth, rop, keyData);
        return KeyIndex.first(KeyIndex.select(Engine.type(objTypeId), key, test), key, test,
                              objLock);
    }

    public static Object _attachMaximum(Object self, int objDomainId, int objTypeId,
                                        int keyDomainId, int keyTypeId, int keyDepth, int rop,
                                        byte[] keyData, int objLock)
    {
        KeyIndex.Key key = KeyIndex.key(keyTypeId);
        Predicate<Object[]> test = KeyIndex.bound(key, keyDepth, rop, keyData);
        List<Engine.Obj> found = KeyIndex.select(Engine.type(objTypeId), key, test);
        Collections.reverse(found);
        return KeyIndex.first(found, key, test, objLock);
    }

    /**
     * Creates an object without a constructor: the key fields from the key data, the other
     * fields from the create values (KeyQuery's CreateBuffers: name, type code, value bytes).
     */
    public static Object _createObject(Object self, int objDomainId, int objTypeId,
                                       int keyDomainId, int keyTypeId, byte[] keyData,
                                       Object[] createValues)
    {
        Engine.Type type = Engine.type(objTypeId);
        KeyIndex.Key key = KeyIndex.key(keyTypeId);
        Object[] values = KeyIndex.decode(key, keyData, key.m_fields.length);
        int count = values.length + ((createValues == null) ? 0 : createValues.length);
        int[] slots = new int[count];
        Object[] stored = new Object[count];
        for (int i = 0; i < values.length; i++)
        {
            KeyIndex.Field field = key.m_fields[i];
            slots[i] = field.m_slot;
            stored[i] = KeyIndex.stored(field.m_descriptor, field.m_code, values[i]);
        }
        for (int i = values.length; i < count; i++)
        {
            Object cb = createValues[i - values.length];
            String name = (String) Engine.get(cb, "m_name");
            slots[i] = slot(type, name);
            FieldDescriptor fd = type.m_slots.get(slots[i]);
            int code = KeyIndex.code(fd);
            if (code == KeyIndex.TK_INVALID || code != (Integer) Engine.get(cb, "m_typeCode"))
            {
                throw new KeyIllegalFieldError("Field " + name + " of " + type.m_name
                                               + " cannot be set from the given value");
            }
            byte[] data = (byte[]) Engine.call(cb, cb.getClass(), "array");
            stored[i] = KeyIndex.stored(fd, code, KeyIndex.read(
                ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()), code));
        }
        Engine.Obj obj = Engine.create(type.javaClass());
        synchronized (Engine.LOCK)
        {
            for (int i = 0; i < count; i++)
            {
                obj.m_slots[slots[i]] = stored[i];
            }
        }
        NativeRuntimeStub.completeSMObject(obj.ref());
        return Engine.attach(obj);
    }

    /**
     * The slot of a field by name, the most derived one first.
     */
    private static int slot(Engine.Type type, String name)
    {
        for (int slot = type.m_slots.size() - 1; slot >= 0; slot--)
        {
            if (type.m_slots.get(slot).m_name.equals(name))
            {
                return slot;
            }
        }
        throw new KeyIllegalFieldError("Field " + name + " is not a field of " + type.m_name);
    }
}
