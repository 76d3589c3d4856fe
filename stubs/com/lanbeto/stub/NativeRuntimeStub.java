/*
 * Stand-in for the native engine ("javaservice"): the natives of
 * platform.NativeRuntime. Objects live in the Engine's in-memory store; every
 * object is local to this JVM unless -Dcom.lanbeto.stub.remote=true makes
 * them answer remote, so that method calls take the marshalling path.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.Any;
import com.lanbeto.platform.AnyBuffer;
import com.lanbeto.platform.DeleteTrigger;

import java.lang.reflect.Array;
import java.util.HexFormat;

/**
 * Keeps every object in the Engine's in-memory store, and a reference string is the hex form of an
 * object's id bytes. Slot and array reads and writes go through Engine.read, Engine.write,
 * Engine.readElement and Engine.writeElement, with references passed through Engine.store and
 * Engine.load. Calls go to Dispatch. Some natives give fixed answers: isPartitioned is always
 * false, locality is 2 with REMOTE and 0 without, and _setCreatedOn does nothing.
 */
public final class NativeRuntimeStub
{
    /** Objects answer remote: instance methods go through sendTwoWay. */
    static final boolean REMOTE = Boolean.getBoolean("com.lanbeto.stub.remote");

    private NativeRuntimeStub()
    {
    }

    //
    // Objects
    //

    public static boolean isPartitioned(String domainName)
    {
        return false;
    }

    public static String objectToReference(byte[] myThis)
    {
        return HexFormat.of().formatHex(myThis);
    }

    public static Object referenceToObject(Class<?> type, String reference)
    {
        return Engine.attach(HexFormat.of().parseHex(reference));
    }

    public static void enableTriggers(byte[] key)
    {
        Engine.Obj obj = Engine.obj(key);
        synchronized (Engine.LOCK)
        {
            Engine.tx().m_triggers.add(obj);
        }
    }

    public static boolean isLocal(byte[] myThis)
    {
        return !REMOTE;
    }

    public static boolean isLocalToJVM(byte[] myThis)
    {
        return !REMOTE;
    }

    public static byte locality(byte[] myThis)
    {
        return (byte) (REMOTE ? 2 : 0);
    }

    public static boolean isEmpty(byte[] myThis)
    {
        return Engine.find(myThis) == null;
    }

    public static byte[] createSMObject(String type)
    {
        return Engine.create(Engine.type(type).javaClass()).ref();
    }

    public static byte[] createSMObject(Class<?> type)
    {
        return Engine.create(type).ref();
    }

    public static void completeSMObject(byte[] object)
    {
        Engine.Obj obj = Engine.obj(object);
        synchronized (Engine.LOCK)
        {
            obj.m_complete = true;
        }
        KeyQueryStub.checkUnique(obj);
    }

    /**
     * The constructor failed: the object is dropped.
     */
    public static void cancelSMObject(byte[] object)
    {
        Engine.Obj obj = Engine.obj(object);
        synchronized (Engine.LOCK)
        {
            Engine.s_objects.remove(obj.m_id);
            Engine.tx().m_created.remove(obj);
        }
    }

    public static void deleteSMObject(byte[] objectID)
    {
        Engine.Obj obj = Engine.obj(objectID);
        Object instance = Engine.attach(obj);
        if (instance instanceof DeleteTrigger)
        {
            ((DeleteTrigger) instance).uponDelete();
        }
        Engine.delete(obj);
    }

    public static int cardinality(String typeString)
    {
        return Engine.objectsOf(typeString).size();
    }

    public static void _setCreatedOn(byte[] myThis)
    {
    }

    //
    // Method dispatch
    //

    public static Any sendTwoWay(byte[] myThis, int opDomainId, int opTypeId,
                                 AnyBuffer parameters)
    {
        return Dispatch.twoWay(myThis, opTypeId, parameters);
    }

    public static Any sendPinnedTwoWay(byte[] myThis, int opDomainId, int opTypeId,
                                       AnyBuffer parameters)
    {
        return Dispatch.twoWay(myThis, opTypeId, parameters);
    }

    public static void sendOneWay(byte[] myThis, int opDomainId, int opTypeId,
                                  AnyBuffer parameters)
    {
        Dispatch.oneWay(myThis, opTypeId, parameters);
    }

    //
    // Slots. Values are kept boxed; boolean, byte, char and short slots are read as int too.
    //

    static Number number(Object value)
    {
        if (value instanceof Boolean)
        {
            // Booleans are stored boxed as Boolean, so reading one as a number gives 1 for true
            // and 0 for false; getBooleanRef then turns any non-zero value back into true.
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character)
        {
            return (int) (Character) value;
        }
        return (Number) value;
    }

    private static Number number(byte[] myThis, long offset)
    {
        return number(Engine.read(myThis, offset));
    }

    public static Boolean getBooleanRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : n.intValue() != 0;
    }

    public static Byte getByteRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : n.byteValue();
    }

    public static Character getCharacterRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : (char) n.intValue();
    }

    public static Short getShortRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : n.shortValue();
    }

    public static int getInteger(byte[] myThis, long offset)
    {
        return number(myThis, offset).intValue();
    }

    public static Integer getIntegerRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : n.intValue();
    }

    public static long getLong(byte[] myThis, long offset)
    {
        return number(myThis, offset).longValue();
    }

    public static Long getLongRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : n.longValue();
    }

    public static float getFloat(byte[] myThis, long offset)
    {
        return number(myThis, offset).floatValue();
    }

    public static Float getFloatRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : n.floatValue();
    }

    public static double getDouble(byte[] myThis, long offset)
    {
        return number(myThis, offset).doubleValue();
    }

    public static Double getDoubleRef(byte[] myThis, long offset)
    {
        Number n = number(myThis, offset);
        return (n == null) ? null : n.doubleValue();
    }

    public static Object getReference(byte[] myThis, long offset)
    {
        return Engine.load(Engine.read(myThis, offset));
    }

    public static void setBoolean(boolean value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setBooleanRef(Boolean value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setByte(byte value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setByteRef(Byte value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setChar(char value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setCharacterRef(Character value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setShort(short value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setShortRef(Short value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setInteger(int value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setIntegerRef(Integer value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setLong(long value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setLongRef(Long value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setFloat(float value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setFloatRef(Float value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setDouble(double value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setDoubleRef(Double value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, value);
    }

    public static void setReference(Object value, byte[] myThis, long offset)
    {
        Engine.write(myThis, offset, Engine.store(value));
    }

    public static boolean isNull(byte[] myThis, long slotNum)
    {
        return Engine.read(myThis, slotNum) == null;
    }

    public static void setNull(byte[] myThis, long slotNum)
    {
        Engine.write(myThis, slotNum, null);
    }

    //
    // Array elements: the leading indices of a multi-dimensional access, then the last index.
    //

    public static int getArrayLength(byte[] myThis, long offset, int[] coordinates)
    {
        return Array.getLength(Engine.array(myThis, offset, coordinates));
    }

    private static Number element(byte[] myThis, long offset, int[] coordinates, int index)
    {
        return number(Engine.readElement(myThis, offset, coordinates, index));
    }

    public static byte getByteArray(byte[] myThis, long offset, int[] coordinates, int index)
    {
        return element(myThis, offset, coordinates, index).byteValue();
    }

    public static char getCharArray(byte[] myThis, long offset, int[] coordinates, int index)
    {
        return (char) element(myThis, offset, coordinates, index).intValue();
    }

    public static float getFloatArray(byte[] myThis, long offset, int[] coordinates, int index)
    {
        return element(myThis, offset, coordinates, index).floatValue();
    }

    public static int getIntArray(byte[] myThis, long offset, int[] coordinates, int index)
    {
        return element(myThis, offset, coordinates, index).intValue();
    }

    public static long getLongArray(byte[] myThis, long offset, int[] coordinates, int index)
    {
        return element(myThis, offset, coordinates, index).longValue();
    }

    public static short getShortArray(byte[] myThis, long offset, int[] coordinates, int index)
    {
        return element(myThis, offset, coordinates, index).shortValue();
    }

    public static double getDoubleArray(byte[] myThis, long offset, int[] coordinates,
                                        int index)
    {
        return element(myThis, offset, coordinates, index).doubleValue();
    }

    public static Object getReferenceArray(byte[] myThis, long offset, int[] coordinates,
                                           int index)
    {
        return Engine.load(Engine.readElement(myThis, offset, coordinates, index));
    }

    /**
     * Serves byte[] and boolean[] fields alike.
     */
    public static void setByteArray(byte[] myThis, long offset, int[] coordinates, int index,
                                    byte value)
    {
        boolean isBoolean = Engine.array(myThis, offset, coordinates) instanceof boolean[];
        // A byte written to a boolean[] element is stored as a Boolean: 0 gives false, and any
        // other byte, such as 2, gives true.
        Engine.writeElement(myThis, offset, coordinates, index,
                            isBoolean ? (Object) (value != 0) : (Object) value);
    }

    public static void setCharArray(byte[] myThis, long offset, int[] coordinates, int index,
                                    char value)
    {
        Engine.writeElement(myThis, offset, coordinates, index, value);
    }

    public static void setDoubleArray(byte[] myThis, long offset, int[] coordinates, int index,
                                      double value)
    {
        Engine.writeElement(myThis, offset, coordinates, index, value);
    }

    public static void setFloatArray(byte[] myThis, long offset, int[] coordinates, int index,
                                     float value)
    {
        Engine.writeElement(myThis, offset, coordinates, index, value);
    }

    public static void setIntArray(byte[] myThis, long offset, int[] coordinates, int index,
                                   int value)
    {
        Engine.writeElement(myThis, offset, coordinates, index, value);
    }

    public static void setLongArray(byte[] myThis, long offset, int[] coordinates, int index,
                                    long value)
    {
        Engine.writeElement(myThis, offset, coordinates, index, value);
    }

    public static void setShortArray(byte[] myThis, long offset, int[] coordinates, int index,
                                     short value)
    {
        Engine.writeElement(myThis, offset, coordinates, index, value);
    }

    public static void setReferenceArray(byte[] myThis, long offset, int[] coordinates,
                                         int index, Object value)
    {
        Engine.writeElement(myThis, offset, coordinates, index, Engine.store(value));
    }
}
