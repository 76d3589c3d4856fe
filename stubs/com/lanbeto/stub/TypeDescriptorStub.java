/*
 * Stand-in for the native engine ("javaservice"): the type natives of
 * typedescriptor.TypeDescriptor (registration of managed and enum types at
 * load time) and of platform.TypeDescriptor (the runtime descriptors read
 * back by name or by type id).
 */
package com.lanbeto.stub;

import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.KeyDescriptor;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class TypeDescriptorStub
{
    private TypeDescriptorStub()
    {
    }

    //
    // typedescriptor.TypeDescriptor
    //

    public static void cacheFieldIDs()
    {
    }

    public static void initFieldCache(TypeDescriptor managedClass, Field[] fields)
    {
    }

    /**
     * Registers a managed type: its ids, a slot for each field after the parent's slots, an
     * operation for each method. @Asynchronous methods are not made oneway operations of the
     * type (addOnewayOp): the Transformer leaves those unwrapped, and their calls would never
     * reach sendOneWay.
     */
    public static boolean createKTPTypeDescriptor(String dump, TypeDescriptor newType,
                                                  boolean removeOldTypes)
    {
        Engine.Type parent = (newType.m_parent == null) ? null
            : Engine.type(newType.m_parent.getName());
        Engine.Type type = Engine.register(newType.getName(), parent, newType);
        for (FieldDescriptor fd : newType.getFieldList())
        {
            fd.m_slotNumber = type.m_slots.size();
            type.m_slots.add(fd);
        }
        for (MethodDescriptor md : newType.getMethodList())
        {
            md.m_opDomainId = Engine.DOMAIN;
            md.m_opTypeId = Engine.addOperation(type, md);
        }
        newType.setTypeSpec(type.m_typeId, Engine.DOMAIN);
        newType.setRuntimeTypeDescriptorReady();
        return true;
    }

    public static void setupEnumTypeDescriptor(Class<?> enumClass, TypeDescriptor td,
                                               String superClassName)
    {
        synchronized (Engine.LOCK)
        {
            if (Engine.type(td.getName()) == null)
            {
                Engine.Type type = Engine.register(td.getName(), null, td);
                type.m_class = enumClass;
                type.m_isEnum = true;
                td.setTypeSpec(type.m_typeId, Engine.DOMAIN);
            }
        }
    }

    /**
     * A binding class takes the ids of the registered type it names.
     */
    public static void findTypeDescriptor(TypeDescriptor managedClass)
    {
        Engine.Type type = Engine.type(managedClass.m_interface);
        if (type == null)
        {
            throw new IllegalStateException("no registered type " + managedClass.m_interface);
        }
        managedClass.setTypeSpec(type.m_typeId, Engine.DOMAIN);
    }

    //
    // platform.TypeDescriptor
    //

    /**
     * A registered type, or the serialized type of an array class.
     */
    public static boolean _loadDescriptorByName(com.lanbeto.platform.TypeDescriptor descriptor)
    {
        String name = (String) Engine.get(descriptor, "m_className");
        Engine.Type type = name.startsWith("[") ? serialized(name) : Engine.type(name);
        if (type == null)
        {
            return false;
        }
        fill(descriptor, type);
        return true;
    }

    public static void _loadDescriptorByType(com.lanbeto.platform.TypeDescriptor descriptor)
    {
        Engine.Type type = Engine.type((Integer) Engine.get(descriptor, "m_typeId"));
        if (type != null && (Integer) Engine.get(descriptor, "m_domainId") == Engine.DOMAIN)
        {
            Engine.set(descriptor, "m_className", type.m_name);
            fill(descriptor, type);
        }
    }

    public static int _getSpecies(int domainId, int typeId)
    {
        Engine.Type type = Engine.type(typeId);
        if (domainId != Engine.DOMAIN || type == null)
        {
            return 0;
        }
        return species(type);
    }

    private static int species(Engine.Type type)
    {
        return (type.m_descriptor == null) ? SPECIES_SERIALIZABLE
            : type.m_isEnum ? SPECIES_ENUM : SPECIES_ENTITY;
    }

    /**
     * The type of a Java class whose values are held serialized, named by its binary name
     * (such as "[I" for int[]): a type with no descriptor, fields or keys.
     */
    static Engine.Type serialized(String name)
    {
        synchronized (Engine.LOCK)
        {
            Engine.Type type = Engine.type(name);
            return (type != null) ? type : Engine.register(name, null, null);
        }
    }

    /**
     * Enum values are their ordinals.
     */
    public static int _value_to_ordinal(int domainId, int typeId, int value)
    {
        return value;
    }

    public static int _ordinal_to_value(String sname, int ordinal)
    {
        return ordinal;
    }

    @SuppressWarnings("unchecked")
    private static void fill(com.lanbeto.platform.TypeDescriptor descriptor, Engine.Type type)
    {
        Engine.set(descriptor, "m_domainId", Engine.DOMAIN);
        Engine.set(descriptor, "m_typeId", type.m_typeId);
        Engine.set(descriptor, "m_species", species(type));
        if (type.m_descriptor == null)
        {
            return;
        }
        boolean mutable = false;
        List<String> keys = (List<String>) Engine.get(descriptor, "m_keys");
        for (Engine.Type t = type; t != null; t = t.m_parent)
        {
            for (KeyDescriptor kd : t.m_descriptor.getKeyList())
            {
                keys.add(kd.m_name);
                mutable |= kd.m_isMutable;
            }
        }
        Engine.set(descriptor, "m_behaviour", mutable ? READ_WRITE : READ_ONLY);
        ArrayList<Object> fields = (ArrayList<Object>) Engine.get(descriptor, "m_fields");
        Class<?>[] types = { String.class, int.class, int.class, int.class, int.class };
        for (int slot = 0; slot < type.m_slots.size(); slot++)
        {
            FieldDescriptor fd = type.m_slots.get(slot);
            int[] ids = typeIds(fd);
            fields.add(Engine.construct(com.lanbeto.platform.TypeDescriptor.FieldDescriptor.class,
                                        types, fd.m_name, slot, ids[0], ids[1], 0));
        }
    }

    /**
     * The domain and type id of a field's type: system types by their codes, registered
     * types and array classes by their own ids.
     */
    private static int[] typeIds(FieldDescriptor fd)
    {
        String signature = fd.m_signature;
        if (fd.m_byValue)
        {
            return new int[] { 1, 216 };
        }
        int systemTypeId = systemTypeId(signature);
        if (systemTypeId != 0)
        {
            return new int[] { 1, systemTypeId };
        }
        Engine.Type type = signature.startsWith("[") ? serialized(signature.replace('/', '.'))
            : (fd.m_type == null) ? null : Engine.type(fd.m_type);
        if (type != null)
        {
            return new int[] { Engine.DOMAIN, type.m_typeId };
        }
        return new int[] { 1, 62 };
    }

    /**
     * The system type id of a field or parameter type, by its descriptor; 0 for other types.
     */
    static int systemTypeId(String descriptor)
    {
        switch (descriptor)
        {
            case "S": case "Ljava/lang/Short;": return 20;
            case "I": case "Ljava/lang/Integer;": return 21;
            case "J": case "Ljava/lang/Long;": return 22;
            case "F": case "Ljava/lang/Float;": return 26;
            case "D": case "Ljava/lang/Double;": return 27;
            case "Z": case "Ljava/lang/Boolean;": return 28;
            case "B": case "Ljava/lang/Byte;": return 32;
            case "C": case "Ljava/lang/Character;": return 41;
            case "Ljava/util/Date;": return 33;
            case "Ljava/lang/String;": return 236;
            case "[B": return 269;
            default: return 0;
        }
    }

    private static final int SPECIES_ENTITY = 6;
    private static final int SPECIES_ENUM = 9;
    private static final int SPECIES_SERIALIZABLE = 20;
    private static final int READ_WRITE = 3;
    private static final int READ_ONLY = 4;
}
