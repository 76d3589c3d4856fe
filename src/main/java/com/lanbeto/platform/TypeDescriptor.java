package com.lanbeto.platform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores the type information for a given Class. That includes the
 * Class Name and the type descriptors for all fields.
 *
 * The descriptor implements essentially a one to one mapping between the
 * the native descriptor and the Java Class Descriptor.
 */
public final class TypeDescriptor {
    /**
     * Descriptor for a Managed Object Field
     */
    public static class FieldDescriptor {
        FieldDescriptor(String name, int slotIndex, int domainId, int typeId, int maxLength) {
            m_name = name;
            m_slotIndex = slotIndex;
            m_domainId = domainId;
            m_typeId = typeId;
            m_maxLength = maxLength;
        }

        /**
         * Get the java field name.
         */
        public String getName() {
            return m_name;
        }

        /**
         * Get the java slot index.
         */
        public int getSlotIndex() {
            return m_slotIndex;
        }

        final String m_name;
        final int m_slotIndex;
        final int m_domainId;
        final int m_typeId;
        final int m_maxLength;
    }

    /**
     * Get descriptor by Java class name.
     * @param typeName a valid managed class name
     */
    public static TypeDescriptor getDescriptor(String typeName)
        throws DataError {
        // A descriptor is cached only after its constructor returns. A class whose load throws
        // DataError is never stored, so every later lookup retries the native load.
        TypeDescriptor td = m_map.get(typeName);
        if (td == null) {
            td = new TypeDescriptor(typeName);
            m_map.put(typeName, td);
        }

        return td;
    }

    /**
     * Get java reflect field for name. Will scan up the object heirarchy.
     * @param cls java class to search
     * @param fname field name to search for
     * @return field or null if not found
     */
    public static Field getReflectField(Class<?> cls, String fname) {
        // The search starts at the given class and moves up, so a subclass field hides a
        // superclass field with the same name. Declared fields include private ones.
        for (; cls != null; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (fname.equals(f.getName())) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Get descriptor for a managed java class.
     * @param klass a managed java class.
     * Package protected.
     */
    static TypeDescriptor getDescriptor(Class<?> klass) {
        // The name comes from Class.getName(), so it must match the key used by the string
        // overload.
        return getDescriptor(klass.getName());
    }

    /**
     * Get descriptor for a managed java object.
     * @param obj a managed java object.
     * Package protected.
     */
    static TypeDescriptor getDescriptor(Object obj) {
        // obj must not be null.
        return getDescriptor(obj.getClass());
    }

    /**
     * Get descriptor by domainId + typeId pair.
     * @param domainId a domain
     * @param typeId a type ID in the given domain.
     * Package protected.
     */
    static TypeDescriptor getDescriptor(int domainId, int typeId) {
        // Keys have the form domainId:typeId, for example "1:236". Java class names cannot contain
        // ':', so these keys never collide with the class-name keys in the same map.
        String k = domainId + ":" + typeId;
        TypeDescriptor td = m_map.get(k);
        if (td == null) {
            td = new TypeDescriptor(domainId, typeId);
            m_map.put(k, td);
        }
        return td;
    }

    /**
     * Get descriptor by offset in managed space.
     * Package protected.
     */
    static TypeDescriptor getDescriptor(long offset) {
        // Offset lookups are never cached. Each call builds a fresh descriptor and runs the native
        // load again.
        return new TypeDescriptor(offset);
    }

    /**
     * Get type descriptor by java class name.
     */
    private TypeDescriptor(String className) throws DataError {
        m_className = className;
        m_fields = new ArrayList<FieldDescriptor>();
        m_keys = new ArrayList<String>();
        if (!_loadDescriptorByName(this)) {
            throw new DataError("Unsupported class " + m_className);
        }
        // This must run after the native load, because it reads m_fields to build the name index.
        buildFieldHash();
    }

    /**
     * Get type descriptor by domainId + typeId pair
     */
    private TypeDescriptor(int domainId, int typeId) {
        m_domainId = domainId;
        m_typeId = typeId;
        m_fields = new ArrayList<FieldDescriptor>();
        m_keys = new ArrayList<String>();
        _loadDescriptorByType(this);
        buildFieldHash();
    }

    /**
     * Get type descriptor by offset
     */
    private TypeDescriptor(long offset) {
        m_fields = new ArrayList<FieldDescriptor>();
        m_keys = new ArrayList<String>();
        _loadDescriptorByOffset(offset, this);
        buildFieldHash();
    }

    /**
     * Build hashtable for faster field lookups
     */
    private void buildFieldHash() {
        m_fieldHash = new HashMap<String, FieldDescriptor>(m_fields.size());

        // Walk the fields backwards so that later entries take precedence.
        for (int i = m_fields.size() - 1; i >= 0; i--) {
            FieldDescriptor fd = m_fields.get(i);

            // Only add if it doesn't already exist
            if (!m_fieldHash.containsKey(fd.m_name)) {
                m_fieldHash.put(fd.m_name, fd);
            }
        }
    }

    /**
     * Get descriptor for a field using name of the field.
     * @param name The name of the managed object field
     */
    public FieldDescriptor getSlot(String name)
        throws NoSuchFieldError {
        FieldDescriptor fd = m_fieldHash.get(name);
        if (fd == null) {
            throw new NoSuchFieldError(name);
        }
        return fd;
    }

    /**
     * Get fields descriptors.
     */
    public ArrayList<FieldDescriptor> getFields() {
        // This returns the live list, not a copy. Changes made through it are not reflected in
        // m_fieldHash, which is built once at construction.
        return m_fields;
    }

    /**
     * Get keys descriptors.
     */
    public ArrayList<String> getKeys() {
        return m_keys;
    }

    /**
     * Get slot index for a field using name of the field.
     * @param name The name of the managed object field.
     */
    public int getSlotIndex(String name)
        throws NoSuchFieldError {
        return getSlot(name).m_slotIndex;
    }

    /**
     * Get class by slot index.
     * @param fieldIndex slot index of the field.
     * @return the field class, or null if it cannot be resolved
     */
    public Class<?> getSlotClass(int fieldIndex) {
        try {
            // fieldIndex is a position in m_fields. An out-of-range index throws
            // IndexOutOfBoundsException, which is not caught here. A null result also means the
            // field is an object reference.
            return forName(m_fields.get(fieldIndex));
        } catch(ClassNotFoundException ex) {
            // fall through and return null
        }
        return null;
    }

    /**
     * Return true if there is an ordered key defined for this Managed Object.
     */
    public boolean isOrderedKey() {
        // Any species other than the two tree kinds returns false. The assertion catches
        // unexpected species only when assertions are enabled.
        if (m_species != SpeciesKeyTreeUnique &&
            m_species != SpeciesKeyTreeNonUnique) {
             assert(m_species == SpeciesKeyHashUnique ||
                    m_species == SpeciesKeyHashNonUnique);
             return false;
        } else {
            return true;
        }
    }

    /**
     * Return true if there is an unique key defined for this Managed Object.
     */
    public boolean isUniqueKey() {
        if (m_species != SpeciesKeyTreeUnique &&
            m_species != SpeciesKeyHashUnique) {
             assert(m_species == SpeciesKeyHashNonUnique ||
                    m_species == SpeciesKeyTreeNonUnique);
             return false;
        } else {
            return true;
        }
    }

    /**
     * Return true if there is a mutable  key defined for this Managed Object.
     */
    public boolean isMutableKey() {
        // Any value other than ReadWrite counts as immutable when assertions are disabled.
        assert(m_behaviour == ReadWrite || m_behaviour == ReadOnly);
        return (m_behaviour == ReadWrite);
    }

    /**
     * Get java.lang class for field.
     */
    static Class<?> forName(FieldDescriptor fd)
        throws ClassNotFoundException {
        // Unsigned system types map to the signed Java type of the same width. CHAR, OCTET and
        // BYTE all become byte, while WCHAR becomes char. System type ids not listed, such as
        // BYTES or ARRAY, fall through to the descriptor lookup below.
        if (fd.m_domainId == DSE_DOMID_SYS) {
            switch (fd.m_typeId) {
            case DSE_TYPEID_INT16:
            case DSE_TYPEID_UINT16:
                return short.class;
            case DSE_TYPEID_INT32:
            case DSE_TYPEID_UINT32:
                return int.class;
            case DSE_TYPEID_INT64:
            case DSE_TYPEID_UINT64:
                return long.class;
            case DSE_TYPEID_FLOAT:
                return float.class;
            case DSE_TYPEID_DOUBLE:
                return double.class;
            case DSE_TYPEID_BOOLEAN:
                return boolean.class;
            case DSE_TYPEID_CHAR:
            case DSE_TYPEID_OCTET:
            case DSE_TYPEID_BYTE:
                return byte.class;
            case DSE_TYPEID_DATETIME:
                return Class.forName("java.util.Date");
            case OS_TYPEID_STRING:
                return Class.forName("java.lang.String");
            case OS_TYPEID_ANY:
                return Class.forName("com.lanbeto.platform.Any");
            case OS_TYPEID_BINARY:
                // "[B" is the JVM binary name of byte[].
                return Class.forName("[B");
            case DSE_TYPEID_WCHAR:
                return char.class;
            case DSE_TYPEID_OBJREF:
                // We do not yet have the class name at this stage.
                {
                    // A null result here means the caller must resolve the referenced class some
                    // other way.
                    return null;
                }
            }
        }

        // This may load and cache a new descriptor as a side effect.
        TypeDescriptor td = getDescriptor(fd.m_domainId, fd.m_typeId);

        // Native class names may use '/' as package separator
        return Class.forName(td.m_className.replaceAll("/","."));
    }

    /**
     * Return the type Id for supported object types.
     * Package protected.
     */
    static int getTypeId(Object obj) {
        // The wrapper classes checked here are final, so only Date subclasses can match more than
        // their own branch. An unsupported type, or null, yields 0, which is rejected only when
        // assertions are enabled.
        int typeId=0;
        if (obj instanceof Integer) {
            typeId=DSE_TYPEID_INT32;
        } else if (obj instanceof Long) {
            typeId=DSE_TYPEID_INT64;
        } else if (obj instanceof String) {
            typeId=OS_TYPEID_STRING;
        } else if (obj instanceof Short) {
            typeId=DSE_TYPEID_INT16;
        } else if (obj instanceof Character) {
            typeId=DSE_TYPEID_WCHAR;
        } else if (obj instanceof Float) {
            typeId=DSE_TYPEID_FLOAT;
        } else if (obj instanceof Double) {
            typeId=DSE_TYPEID_DOUBLE;
        } else if (obj instanceof Date) {
            typeId=DSE_TYPEID_DATETIME;
        } else if (obj instanceof Boolean) {
            typeId=DSE_TYPEID_BOOLEAN;
        } else if (obj instanceof Byte) {
            typeId=DSE_TYPEID_BYTE;
        } else if (obj instanceof byte[]) {
            typeId=OS_TYPEID_BINARY;
        } else if (ManagedObject.isManaged(obj)) {
            typeId=DSE_TYPEID_OBJREF;

        }
        assert(typeId!=0);
        return typeId;
    }

    /**
     * Return true if the type is Managed Object.
     * Package protected.
     */
    static boolean isManagedType(int domainId, int typeId) {
        int species = _getSpecies(domainId, typeId);
        // Only these two species count as managed; speciesLocalEntity does not.
        return (species==SpeciesEntity || species==SpeciesExtentlessEntity);
    }

    /**
     * @return ordinal value for enum type
     */
    static int value_to_ordinal(int domainId, int typeId, int value) {
        return _value_to_ordinal(domainId, typeId, value);
    }

    /**
     * @return enum value for ordinal
     */
    static int ordinal_to_value(Object obj, int ordinal) {
        // The lookup uses the enum's own class, also for a constant with a body.
        return _ordinal_to_value(((Enum<?>) obj).getDeclaringClass().getName(), ordinal);
    }

    // Keyed by class name or by domainId + ":" + typeId
    private static Map<String, TypeDescriptor> m_map =
        new ConcurrentHashMap<String, TypeDescriptor>();

    int m_domainId;
    int m_typeId;

    int m_species;
    int m_behaviour;
    long m_serialVersionUID;
    String m_className;
    ArrayList<FieldDescriptor> m_fields;
    ArrayList<String> m_keys;
    HashMap<String,FieldDescriptor> m_fieldHash;

    // Native methods that get us descriptor information.
    private static native boolean _loadDescriptorByName(
        TypeDescriptor descriptor);
    private static native void _loadDescriptorByType(
        TypeDescriptor descriptor);
    private static native void _loadDescriptorByOffset(
        long offset,
        TypeDescriptor descriptor);
    private static native int _getSpecies(
        int domainId,
        int typeId);
    private static native int _value_to_ordinal(
        int domainId,
        int typeId,
        int value);
    private static native int _ordinal_to_value(
        String sname,
        int ordinal);

    //--------------//
	// DEFINITIONS  //
	//--------------//

    // DSE Domain
    static final int DSE_DOMID_NONE          = 0;
    static final int DSE_DOMID_SYS           = 1;

    static final int DSE_TYPEID_NONE         = 0;

    static final int DSE_TYPEID_INT16        = 20;
    static final int DSE_TYPEID_INT32        = 21;
    static final int DSE_TYPEID_INT64        = 22;
    static final int DSE_TYPEID_UINT16       = 23;
    static final int DSE_TYPEID_UINT32       = 24;
    static final int DSE_TYPEID_UINT64       = 25;
    static final int DSE_TYPEID_FLOAT        = 26;
    static final int DSE_TYPEID_DOUBLE       = 27;
    static final int DSE_TYPEID_BOOLEAN      = 28;
    static final int DSE_TYPEID_CHAR         = 29;
    static final int DSE_TYPEID_OCTET        = 30;
    static final int DSE_TYPEID_BYTE         = 32;
    static final int DSE_TYPEID_DATETIME     = 33;
    static final int DSE_TYPEID_BYTES        = 34;
    static final int DSE_TYPEID_WCHAR        = 41;
    static final int DSE_TYPEID_OBJREF       = 62;

    static final int OS_TYPEID_ANY           = 216;
    static final int OS_TYPEID_ARRAY         = 217;

    static final int OS_TYPEID_STRING        = 236;

    static final int OS_TYPEID_BINARY        = 269;

    // Type species
    static final int SpeciesStruct = 1;
    static final int speciesException = 2;
    static final int SpeciesSequence = 3;
    static final int SpeciesArray = 4;
    static final int SpeciesUnion = 5;
    static final int SpeciesEntity = 6;
    static final int SpeciesExtentlessEntity = 7;
    static final int speciesLocalEntity = 8;
    static final int SpeciesEnum = 9;
    static final int speciesString = 10;
    static final int speciesRole = 11;

    static final int SpeciesOpOneWay  = 12;
    static final int SpeciesOpTwoWay  = 13;
    static final int SpeciesRuntime  = 14;

    static final int SpeciesKeyHashUnique  = 15;
    static final int SpeciesKeyHashNonUnique  = 16;
    static final int SpeciesKeyTreeUnique  = 17;
    static final int SpeciesKeyTreeNonUnique  = 18;

    static final int SpeciesNative        = 19;
    static final int SpeciesSerializable  = 20;

    static final int ReadWrite = 3;
    static final int ReadOnly = 4;

    static final int ReferenceSize = 24;
}
