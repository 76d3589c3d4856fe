/*
 * Bridges managed Java objects to storage reached through native methods, where each object is
 * addressed by a byte[] reference and each field by a numeric slot offset. Overloads that take an
 * Object turn it into that reference with ManagedObject.getObjectReference and then delegate to
 * the byte[] native of the same name. The name-based field accessors add one more step: they
 * resolve the field name to a slot through the object's TypeDescriptor, then call the typed native
 * getter or setter. Serializable values are wrapped in Any before being stored as references and
 * unwrapped on read. extent prepares a distributed load before handing back a local iterable.
 */
package com.lanbeto.platform;

import java.util.concurrent.ConcurrentMap;

/**
 * Class contains the Conduit-only implementation methods, which are required to
 * support the non-native-code portions of the data management system.
 */
public class NativeRuntime
{
    /**
     * Methods declared native have no Java body; what they return, and how they treat null or bad
     * offsets, is set by the native implementation bound to each name and signature.
     */
    public static native boolean isPartitioned(final String domainName);

    public static native String objectToReference(byte[] myThis);

    public static native Object referenceToObject(Class<?> type, String reference);

    public static native void enableTriggers(byte[] key);

    public static native boolean isLocal(byte[] myThis);

    public static native boolean isLocalToJVM(byte[] myThis);

    public static native byte locality(byte[] myThis);

    public static native boolean isEmpty(byte[] myThis);

    public static native byte[] createSMObject(final String type);

    public static native byte[] createSMObject(final Class<?> type);

    public static native void completeSMObject(final byte[] object);

    public static native void cancelSMObject(final byte[] object);

    public static native void deleteSMObject(final byte[] objectID);

    public static native int cardinality(final String typeString);

    /**
     * The long returned here has the same type as the cntx argument of addLifeCycleEndEvent, which
     * takes the same domain id and type name alongside it.
     */
    public static native long addLifeCycleBeginEvent(final int opDomainId,
        final String opTypeName);

    public static native void addLifeCycleEndEvent(final int opDomainId,
        final String opTypeName, final long cntx);

    /**
     * Converts the managed object to its byte[] reference and forwards it to the native overload
     * with the same domain id, type id and parameter buffer; the Any it returns is passed back
     * unchanged. The call resolves to the byte[] overload because getObjectReference yields a
     * byte[], so it does not recurse.
     */
    public static Any sendTwoWay(final Object myThis,
                                 final int opDomainId,
                                 final int opTypeId,
                                 final AnyBuffer parameters)
    {
        return sendTwoWay(ManagedObject.getObjectReference(myThis),
            opDomainId,
            opTypeId,
            parameters);
    }

    /**
     * Does the same conversion and forwarding as sendTwoWay, but calls the pinned native variant.
     */
    public static Any sendPinnedTwoWay(final Object myThis,
                                       final int opDomainId,
                                       final int opTypeId,
                                       final AnyBuffer parameters)
    {
        return sendPinnedTwoWay(ManagedObject.getObjectReference(myThis),
            opDomainId,
            opTypeId,
            parameters);
    }

    /**
     * Does the same conversion as the two-way forms; the native one-way call returns nothing, so
     * neither does this.
     */
    public static void sendOneWay(final Object myThis,
                                  final int opDomainId,
                                  final int opTypeId,
                                  final AnyBuffer parameters)
    {
        sendOneWay(ManagedObject.getObjectReference(myThis),
            opDomainId,
            opTypeId,
            parameters);
    }

    /**
     * This is the target of the Object overload above; callers that already hold a reference can
     * call it directly and skip the lookup.
     */
    public static native Any sendTwoWay(final byte[] myThis,
                                        final int opDomainId,
                                        final int opTypeId,
                                        final AnyBuffer parameters);

    public static native Any sendPinnedTwoWay(final byte[] myThis,
                                              final int opDomainId,
                                              final int opTypeId,
                                              final AnyBuffer parameters);

    public static native void sendOneWay(final byte[] myThis,
                                         final int opDomainId,
                                         final int opTypeId,
                                         final AnyBuffer parameters);

    /**
     * Only forwards the object's reference to the private native _setCreatedOn; no Java-side state
     * is kept.
     */
    public static void setPreferredDispatch(final Object myThis)
    {
        _setCreatedOn(ManagedObject.getObjectReference(myThis));
    }

    private static native void _setCreatedOn(final byte[] myThis);

    public static native void copyFromSharedMemory(final byte[] myThis,
                                                   final Object container,
                                                   final int[] coords);

    public static native void copyToSharedMemory(final byte[] myThis,
                                                 final Object container,
                                                 final int[] coords);

    /**
     * The Ref getters return boxed values. The name-based getters further down call
     * booleanValue(), byteValue(), charValue() or shortValue() on them, so a null from the native
     * side would surface there as a NullPointerException.
     */
    public static native Boolean getBooleanRef(final byte[] myThis,
                                               final long offset);

    public static native Byte getByteRef(final byte[] myThis,
                                         final long offset);

    public static native Character getCharacterRef(final byte[] myThis,
                                                   final long offset);

    public static native Short getShortRef(final byte[] myThis,
                                           final long offset);

    /**
     * Int, long, float and double slots each have both a primitive getter and a boxed Ref getter.
     * getObject uses the boxed ones, while getInt, getLong, getFloat and getDouble use the
     * primitive ones.
     */
    public static native int getInteger(final byte[] myThis,
                                        final long offset);

    public static native Integer getIntegerRef(final byte[] myThis,
                                               final long offset);

    public static native long getLong(final byte[] myThis,
                                      final long offset);

    public static native Long getLongRef(final byte[] myThis,
                                         final long offset);

    public static native float getFloat(final byte[] myThis,
                                        final long offset);

    public static native Float getFloatRef(final byte[] myThis,
                                           final long offset);

    public static native double getDouble(final byte[] myThis,
                                          final long offset);

    public static native Double getDoubleRef(final byte[] myThis,
                                             final long offset);

    public static native Object getReference(final byte[] myThis,
                                             final long offset);

    /**
     * Setters take the value first and then the reference and offset, unlike the getters, which
     * start with the reference.
     */
    public static native void setBoolean(final boolean value,
                                         final byte[] myThis,
                                         final long offset);

    /**
     * Each primitive type has a boxed Ref setter, but setObject and the name-based setters in this
     * class unbox and call the primitive setters instead.
     */
    public static native void setBooleanRef(final Boolean value,
                                            final byte[] myThis,
                                            final long offset);

    public static native void setByte(final byte value,
                                      final byte[] myThis,
                                      final long offset);

    public static native void setByteRef(final Byte value,
                                         final byte[] myThis,
                                         final long offset);

    public static native void setChar(final char value,
                                      final byte[] myThis,
                                      final long offset);

    public static native void setCharacterRef(final Character value,
                                              final byte[] myThis,
                                              final long offset);

    public static native void setShort(final short value,
                                       final byte[] myThis,
                                       final long offset);

    public static native void setShortRef(final Short value,
                                          final byte[] myThis,
                                          final long offset);

    public static native void setInteger(final int value,
                                         final byte[] myThis,
                                         final long offset);

    public static native void setIntegerRef(final Integer value,
                                            final byte[] myThis,
                                            final long offset);

    public static native void setLong(final long value,
                                      final byte[] myThis,
                                      final long offset);

    public static native void setLongRef(final Long value,
                                         final byte[] myThis,
                                         final long offset);

    public static native void setFloat(final float value,
                                       final byte[] myThis,
                                       final long offset);

    public static native void setFloatRef(final Float value,
                                          final byte[] myThis,
                                          final long offset);

    public static native void setDouble(final double value,
                                        final byte[] myThis,
                                        final long offset);

    public static native void setDoubleRef(final Double value,
                                           final byte[] myThis,
                                           final long offset);

    /**
     * Stores any Object at a slot. setObject falls back to it for null and non-wrapper values, and
     * setSerializable stores its Any wrappers through it.
     */
    public static native void setReference(final Object value,
                                           final byte[] myThis,
                                           final long offset);

    /**
     * An array element is addressed by the array field's offset plus a coordinates array and an
     * element index; the serializable array helpers below pass all three through unchanged.
     * getArrayLength takes the offset and coordinates but no index.
     */
    public static native int getArrayLength(final byte[] myThis,
                                            final long offset,
                                            final int[] coordinates);

    public static native void setByteArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final byte value);

    public static native void setCharArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final char value);

    public static native void setDoubleArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final double value);

    public static native void setFloatArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final float value);

    public static native void setIntArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final int value);

    public static native void setLongArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final long value);

    public static native void setShortArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final short value);

    /**
     * There are element getters for byte, char, float, int, long, short, double and reference
     * elements, matching the setters above; no boolean array accessor is declared.
     */
    public static native byte getByteArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native char getCharArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native float getFloatArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native int getIntArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native long getLongArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native short getShortArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native double getDoubleArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native Object getReferenceArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index);

    public static native void setReferenceArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final Object value);

    /**
     * isNull and setNull take a key and a slot number in the same positions as the reference and
     * offset used by the accessors above.
     */
    public static native boolean isNull(
        final byte[] KCKey,
        final long slotNum);

    public static native void setNull(
        final byte[] KCKey,
        final long slotNum);

    /**
     * Reads the slot as a plain reference and casts it to Any, so a slot holding anything else
     * throws ClassCastException. A null slot returns null straight away; otherwise
     * Any.deserializeAny rebuilds the stored object.
     */
    public static Object getSerializable(final byte[] myThis,
        final long slotId)
    {
        final Any storedval = (Any)NativeRuntime.getReference(myThis, slotId);
        if (storedval == null)
            return null;
        return Any.deserializeAny(storedval);
    }

    /**
     * A null value is stored as a null reference rather than a serialized null, which is what lets
     * getSerializable return null through its early branch. Any other value goes through
     * Any.serializeObject and is wrapped in a new Any before being stored.
     */
    public static void setSerializable(final Object val, final byte[] myThis,
        final long slotId)
    {
        if (val == null)
            NativeRuntime.setReference(null, myThis, slotId);
        else
            NativeRuntime.setReference(new Any(Any.serializeObject(val)),
                myThis, slotId);
    }

    /**
     * Reads one array element as a reference, casts it to Any and deserializes it. It is the read
     * side of setSerializableArray, which wraps every element it stores.
     */
    public static Object getSerializableArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index)
    {
        final Object retval = NativeRuntime.getReferenceArray(myThis, offset,
            coordinates, index);
        return Any.deserializeAny((Any)retval);
    }

    /**
     * The value, null included, is handed to Any.serializeObject and the result is wrapped in a
     * new Any, so each stored element is an Any that getSerializableArray can cast back.
     */
    public static void setSerializableArray(
        final byte[] myThis,
        final long offset,
        final int[] coordinates,
        final int index,
        final Object value)
    {
        NativeRuntime.setReferenceArray(myThis, offset, coordinates, index,
            new Any(Any.serializeObject(value)));
    }

    /**
     * Delegates to Reference.getReference with the map first and the data object second, the
     * reverse of this method's parameter order.
     */
    public static Object getByRefMap(final Object data,
        final ConcurrentMap<Object, Reference> fieldMap)
    {
        return Reference.getReference(fieldMap, data);
    }

    /**
     * Delegates to Reference.setReference, again passing the field map ahead of the data object
     * and then the value.
     */
    public static void setByRefMap(final Object data, final Object value,
        final ConcurrentMap<Object, Reference> fieldMap)
    {
        Reference.setReference(fieldMap, data, value);
    }

    /**
     * Only forwards to Reference.registerFieldMap. The map has the same type as the one later
     * given to getByRefMap and setByRefMap.
     */
    public static void registerFieldMap(
        final ConcurrentMap<Object, Reference> fieldMap)
    {
        Reference.registerFieldMap(fieldMap);
    }

    /**
     * Reads a field by name and returns it boxed. The descriptor, the object's reference and the
     * slot are resolved on every call, and the slot's type code, not the caller, chooses which
     * native getter runs.
     */
    public static Object getObject(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        final byte[] objRef = ManagedObject.getObjectReference(myThis);
        final TypeDescriptor.FieldDescriptor slot = td.getSlot(fieldName);
        // The assert runs only when assertions are enabled. Without them, an unknown field name
        // leaves slot null and the switch fails with a NullPointerException on slot.m_typeId.
        assert (null != slot);
        // Dispatch on the slot's type code to get the matching boxed value
        switch (slot.m_typeId)
        {
            // Signed and unsigned variants of each width share one boxed getter, so a 16-bit slot
            // of either kind comes back as a Short.
            case TypeDescriptor.DSE_TYPEID_INT16:
            case TypeDescriptor.DSE_TYPEID_UINT16:
                return NativeRuntime.getShortRef(objRef, slot.m_slotIndex);
            case TypeDescriptor.DSE_TYPEID_INT32:
            case TypeDescriptor.DSE_TYPEID_UINT32:
                return NativeRuntime.getIntegerRef(objRef, slot.m_slotIndex);
            case TypeDescriptor.DSE_TYPEID_INT64:
            case TypeDescriptor.DSE_TYPEID_UINT64:
                return NativeRuntime.getLongRef(objRef, slot.m_slotIndex);
            case TypeDescriptor.DSE_TYPEID_FLOAT:
                return NativeRuntime.getFloatRef(objRef, slot.m_slotIndex);
            case TypeDescriptor.DSE_TYPEID_DOUBLE:
                return NativeRuntime.getDoubleRef(objRef, slot.m_slotIndex);
            case TypeDescriptor.DSE_TYPEID_BOOLEAN:
                return NativeRuntime.getBooleanRef(objRef, slot.m_slotIndex);
            // Char, octet and byte slots are all returned as a Byte; only the wide-char code is
            // returned as a Character.
            case TypeDescriptor.DSE_TYPEID_CHAR:
            case TypeDescriptor.DSE_TYPEID_OCTET:
            case TypeDescriptor.DSE_TYPEID_BYTE:
                return NativeRuntime.getByteRef(objRef, slot.m_slotIndex);
            case TypeDescriptor.DSE_TYPEID_WCHAR:
                return NativeRuntime.getCharacterRef(objRef, slot.m_slotIndex);
            // Any type code not listed above is read as a plain reference, with no unwrapping of
            // Any values.
            default:
                return NativeRuntime.getReference(objRef, slot.m_slotIndex);
        }
    }

    /**
     * Writes a field by name, choosing the native setter from the runtime class of v rather than
     * from the slot's type code. For example, passing Long 7 calls setLong(7L, ...) whatever type
     * the slot was declared with, and a String or any other non-wrapper value goes to
     * setReference.
     */
    public static void setObject(final Object myThis, final String fieldName,
        final Object v)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        final byte[] objRef = ManagedObject.getObjectReference(myThis);
        final TypeDescriptor.FieldDescriptor slot = td.getSlot(fieldName);
        assert (null != slot);
        // A null v fails every instanceof test, so it falls through to setReference(null, ...). In
        // the Integer branch, the cast unboxes v so the primitive setInteger can be called.
        if (v instanceof Integer)
            NativeRuntime.setInteger((Integer)v, objRef, slot.m_slotIndex);
        else if (v instanceof Long)
            NativeRuntime.setLong(((Long)v).longValue(), objRef,
                slot.m_slotIndex);
        else if (v instanceof Short)
            NativeRuntime.setShort(((Short)v).shortValue(), objRef,
                slot.m_slotIndex);
        else if (v instanceof Character)
            NativeRuntime.setChar(((Character)v).charValue(), objRef,
                slot.m_slotIndex);
        else if (v instanceof Float)
            NativeRuntime.setFloat(((Float)v).floatValue(), objRef,
                slot.m_slotIndex);
        else if (v instanceof Double)
            NativeRuntime.setDouble(((Double)v).doubleValue(), objRef,
                slot.m_slotIndex);
        else if (v instanceof Boolean)
            NativeRuntime.setBoolean(((Boolean)v).booleanValue(), objRef,
                slot.m_slotIndex);
        else if (v instanceof Byte)
            NativeRuntime.setByte(((Byte)v).byteValue(), objRef,
                slot.m_slotIndex);
        else
            NativeRuntime.setReference(v, objRef, slot.m_slotIndex);
    }

    /**
     * Like the other name-based accessors, this resolves the slot index through getSlotIndex
     * rather than getSlot, then reads the boxed Boolean and unboxes it.
     */
    public static boolean getBoolean(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getBooleanRef(ManagedObject
            .getObjectReference(myThis), td.getSlotIndex(fieldName))
            .booleanValue();
    }

    /**
     * Writes through the primitive setBoolean, passing the value first, then the object's
     * reference and the slot index.
     */
    public static void setBoolean(final Object myThis, final String fieldName,
        final boolean b)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setBoolean(b, ManagedObject.getObjectReference(myThis),
            td.getSlotIndex(fieldName));
    }

    /**
     * Reads the slot with the boxed getByteRef and unboxes the Byte.
     */
    public static byte getByte(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getByteRef(ManagedObject.getObjectReference(
            myThis), td.getSlotIndex(fieldName)).byteValue();
    }

    public static void setByte(final Object myThis, final String fieldName,
        final byte b)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setByte(b, ManagedObject.getObjectReference(myThis), td
            .getSlotIndex(fieldName));
    }

    /**
     * Reads through getCharacterRef and unboxes, the same getter getObject uses for wide-char
     * slots.
     */
    public static char getChar(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getCharacterRef(ManagedObject.getObjectReference(
            myThis), td.getSlotIndex(fieldName)).charValue();
    }

    public static void setChar(final Object myThis, final String fieldName,
        final char c)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setChar(c, ManagedObject.getObjectReference(myThis), td
            .getSlotIndex(fieldName));
    }

    /**
     * Double, float, int and long reads call the primitive native getters directly, so no unboxing
     * happens on these paths.
     */
    public static double getDouble(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getDouble(ManagedObject.getObjectReference(
            myThis), td.getSlotIndex(fieldName));
    }

    public static void setDouble(final Object myThis, final String fieldName,
        final double d)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setDouble(d, ManagedObject.getObjectReference(myThis),
            td.getSlotIndex(fieldName));
    }

    public static float getFloat(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getFloat(ManagedObject.getObjectReference(
            myThis), td.getSlotIndex(fieldName));
    }

    public static void setFloat(final Object myThis, final String fieldName,
        final float f)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setFloat(f, ManagedObject.getObjectReference(myThis), td
            .getSlotIndex(fieldName));
    }

    /**
     * Uses the primitive getInteger, whereas getObject uses getIntegerRef for the same 32-bit
     * slots.
     */
    public static int getInt(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getInteger(ManagedObject.getObjectReference(
            myThis), td.getSlotIndex(fieldName));
    }

    public static void setInt(final Object myThis, final String fieldName,
        final int i)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setInteger(i, ManagedObject.getObjectReference(myThis),
            td.getSlotIndex(fieldName));
    }

    public static long getLong(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getLong(ManagedObject.getObjectReference(myThis),
            td.getSlotIndex(fieldName));
    }

    public static void setLong(final Object myThis, final String fieldName,
        final long l)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setLong(l, ManagedObject.getObjectReference(myThis), td
            .getSlotIndex(fieldName));
    }

    /**
     * Reads through getShortRef and unboxes, matching the Short that getObject returns for 16-bit
     * slots.
     */
    public static short getShort(final Object myThis, final String fieldName)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        return NativeRuntime.getShortRef(ManagedObject.getObjectReference(
            myThis), td.getSlotIndex(fieldName)).shortValue();
    }

    /**
     * Like the other name-based setters here, it calls the primitive native setter with the value,
     * the reference and the slot index, in that order.
     */
    public static void setShort(final Object myThis, final String fieldName,
        final short s)
    {
        final TypeDescriptor td = TypeDescriptor.getDescriptor(myThis);
        NativeRuntime.setShort(s, ManagedObject.getObjectReference(myThis), td
            .getSlotIndex(fieldName));
    }

    /**
     * Returns an Iterable extent of managed objects of the named type.
     * Unless the query scope is local, objects are also loaded from the
     * nodes the scope covers.
     * @param typeName The type of managed object, specified
     *        as domain::type.
     * @param queryScope The nodes the extent is taken from.
     * @param objectLock Indicates the type of lock to be taken on objects
     *        retrieved from the Iterable.
     * @return An iterable object from which all instances can be
     *         retrieved. Instances are locked as they are subsequently
     *         returned.
     */
    public static Iterable<ManagedObject> extent(
             final String typeName,
             final QueryScope queryScope,
         final LockMode objectLock)
         throws IllegalArgumentException, ResourceUnavailableException
     {
         // A LOCAL scope skips all distributed work and goes straight to the local extent; CLUSTER
         // and user-built scopes take this branch.
         if (queryScope.getScope() != QueryScope.Scope.LOCAL) 
         { 
             // Initialization runs before audit because audit checks
             // ManagedObject.m_distributedQuery for the AUDIT_DISTRIBUTION and AUDIT_NODES_ACTIVE
             // modes.
             ManagedObject.initializeDistributedQuery();
             // audit throws IllegalArgumentException for a user scope with no nodes or an empty
             // node name. It throws ResourceUnavailableException when its mode needs distributed
             // processing that is absent, and it validates active nodes for AUDIT_NODES_ACTIVE. If
             // it throws, nothing is loaded.
             queryScope.audit();
             // With AUDIT_NODE_LIST or a CLUSTER scope, audit does not require distributed
             // processing. If it is still unavailable, the remote load is skipped and the extent
             // is built without it.
             if (ManagedObject.m_distributedQuery != null)
             {
                 // The type name is resolved to its domain and type ids, and the lock mode is
                 // translated by KeyQuery.mapObjectLock, before the remote objects are loaded.
                 TypeDescriptor td = TypeDescriptor.getDescriptor(typeName);
                 ManagedObject.m_distributedQuery.loadObjectExtent(queryScope, td.m_domainId,
                     td.m_typeId, KeyQuery.mapObjectLock(objectLock));
             }
         }
     
        // Every path ends here, so any remote loading has already run by the time the caller gets
        // the Iterable.
        return new ManagedObject.Extent<>(typeName, objectLock);
     }
}
