package com.lanbeto.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends {@link java.io.ObjectInputStream} to allow objects to be
 * de-serialized.<p>
 *
 * This class implements the logic to handle de-serializing ManagedObject
 * References. After creating an object of this type, an object can be 
 * de-serialized by calling the readObject method. ManagedObjectReferences
 * read from the stream are converted back to ManagedObject objects.<p>
 * 
 * @see java.io.ObjectInputStream
 * @see com.lanbeto.platform.ManagedObjectOutputStream
 * 
*/
public class ManagedObjectInputStream extends ObjectInputStream {

    /**
     * Constructor for creating a ManagedObjectInputStream.
     * @param classDesc A descriptor for the object type that will be 
     * de-serialized.
     * @throws IOException
     */
    ManagedObjectInputStream(
            ManagedObjectStreamClass classDesc,
            InputStream in)
    throws IOException {
        super(in);
        // This is what makes the stream call resolveObject on each object read. Without it,
        // ManagedObjectReferences would reach callers unconverted.
        enableResolveObject(true);
        m_desc = classDesc;
    }

    /**
     * Used to convert a ManagedObjectReference into a ManagedObject 
     *  reference. This is done automatically for objects read from the 
     *  stream.
     */
    @Override
    protected Object resolveObject(Object obj) {
        if (obj instanceof ManagedObjectReference) {
            ManagedObjectReference ref = (ManagedObjectReference)obj;

            // This is the read-side counterpart of replaceObject in ManagedObjectOutputStream. The
            // wrapped reference bytes become a managed object again.
            return Any._attachObject(ref.m_ref);
        }

        return obj;
    }

    /**
     * Method that provides access to the serializable fields of 
     * an object type.
     */
    @Override
    public GetField readFields() throws IOException, ClassNotFoundException {
        // Each call builds a new ManagedGetField, and that reads every field in m_desc from the
        // stream at once. A second call for the same object would consume the following stream
        // data as field values.
        return new ManagedGetField();
    }

    /**
     * Class used along with reading a ManagedObjectInputStream using readFields. 
     * An example readObject implementation is illustrated below.
     * <pre>
     *     private void readObject(java.io.ObjectInputStream stream)
     *	      throws IOException, ClassNotFoundException{    
     *   	  java.io.ObjectInputStream.GetField fields = stream.readFields();
     *
     *   	  m_employeeID = fields.get("m_employeeID", 0);
     *        m_salary = fields.get("m_salary", 0);
     *	      m_manager = (Manager)fields.get("m_manager", null);
     *	      m_name = (String)fields.get("m_name", null);
     *	      m_dept = fields.get("m_dept", 0);
     *     }
     * </pre>
     */
    private class ManagedGetField extends GetField {

        /**
         * Constructor for ManagedGetField.
         */
        ManagedGetField() throws IOException, ClassNotFoundException {
            // all field values are read from the stream up front
            loadFields();
        }

        /** 
         * Always returns false.
         */
        public boolean defaulted(String name) {
            // Every field in m_desc is read from the stream, so none is ever reported as
            // defaulted.
            return false;
        }

        /**
         * Returns a boolean field from the serialized stream.
         * argument val is ignored.
         */
        public boolean get(String name, boolean val) {
            // A value read as one type is never widened. For example, an int field asked for with
            // get(name, 0L) throws IllegalArgumentException instead of returning a long.
            Object o = m_map.get(name);
            // badField always throws, so the unboxing cast below only runs on the matching wrapper
            // type.
            if (!(o instanceof Boolean))
                badField(name, o, "boolean");

            return (Boolean)o;
        }

        /**
         * Returns a byte field from the serialized stream.
         * argument val is ignored.
         */
        public byte get(String name, byte val) {
            Object o = m_map.get(name);
            if (!(o instanceof Byte))
                badField(name, o, "byte");

            return (Byte)o;
        }

        /**
         * Returns a char field from the serialized stream.
         * argument val is ignored.
         */
        public char get(String name, char val) {
            Object o = m_map.get(name);
            if (!(o instanceof Character))
                badField(name, o, "char");

            return (Character)o;
        }

        /**
         * Returns a double field from the serialized stream.
         * argument val is ignored.
         */
        public double get(String name, double val) {
            Object o = m_map.get(name);
            if (!(o instanceof Double))
                badField(name, o, "double");

            return (Double)o;
        }

        /**
         * Returns a float field from the serialized stream.
         * argument val is ignored.
         */
        public float get(String name, float val) {
            Object o = m_map.get(name);
            if (!(o instanceof Float))
                badField(name, o, "float");

            return (Float)o;
        }

        /**
         * Returns a int field from the serialized stream.
         * argument val is ignored.
         */
        public int get(String name, int val) {
            Object o = m_map.get(name);
            if (!(o instanceof Integer))
                badField(name, o, "int");

            return (Integer)o;
        }

        /**
         * Returns a long field from the serialized stream.
         * argument val is ignored.
         */
        public long get(String name, long val) {
            Object o = m_map.get(name);
            if (!(o instanceof Long))
                badField(name, o, "long");

            return (Long)o;
        }

        /**
         * Returns an Object field from the serialized stream.
         * argument val is ignored.
         */
        public Object get(String name, Object val) {
            // There is no type or presence check here. An unknown name and a field read as null
            // both return null, and val is never returned in their place.
            return m_map.get(name);
        }

        /**
         * Returns a short field from the serialized stream.
         * argument val is ignored.
         */
        public short get(String name, short val) {
            Object o = m_map.get(name);
            if (!(o instanceof Short))
                badField(name, o, "short");

            return (Short)o;
        }

        /**
         * Not implemented. <br>
         * @throws UnsupportedOperationException
         */
        public ObjectStreamClass getObjectStreamClass() {
            throw new UnsupportedOperationException();
        }

        /**
         * Private utility to load the fields from the stream.
         */
        private void loadFields()
        throws IOException, ClassNotFoundException {
            // Fields are read in the order of m_desc.m_streamFields. This must match the order
            // ManagedPutField.writeFields writes them, because values go on the stream without
            // names.
            ObjectStreamField fields[] = m_desc.m_streamFields;

            for (ObjectStreamField field : fields) {
                loadField(field);
            }
        }

        /**
         * Private utility to load a field from the stream.
         */
        private void loadField(ObjectStreamField field)
        throws IOException, ClassNotFoundException {
            switch (field.getTypeCode()) {
            case 'Z':
                // boolean
                m_map.put(field.getName(), readBoolean());
                break;

            case 'B':
                // byte
                m_map.put(field.getName(), readByte());
                break;

            case 'C':
                // char
                m_map.put(field.getName(), readChar());
                break;

            case 'S':
                // short
                m_map.put(field.getName(), readShort());
                break;

            case 'I':
                // int
                m_map.put(field.getName(), readInt());
                break;

            case 'J':
                // long
                m_map.put(field.getName(), readLong());
                break;

            case 'F':
                // float
                m_map.put(field.getName(), readFloat());
                break;

            case 'D':
                // double
                m_map.put(field.getName(), readDouble());
                break;

            // Objects and arrays share one path through readObject, so managed references inside
            // them pass through resolveObject too.
            case 'L':
                // object
            case '[':
                // array
                m_map.put(field.getName(), readObject());
                break;

            default:
                // ObjectStreamField reports only the codes above, so fields built from a class do
                // not reach this branch.
                assert(false);
                break;
            }
        }

        /**
         * Utility called to throw an IllegalArgumentException on a field
         * that is being retrieved using readField. The o parameter identifies
         * the field being retrieved. It will be null if the requested field was
         * not found in the stream.
         */
        private void badField(String name, Object o, String type) {
            // Primitive values in m_map are never null, so null here means the name was not among
            // the stream fields.
            if (o == null)
                throw new IllegalArgumentException(
                                "Field " + name +
                                " is not a valid object field");
            else
                throw new IllegalArgumentException(
                                "Cannot convert field " + name +
                                " containing type " +
                                o.getClass().getName() +
                                " to a " + type);
        }

        /**
         * A map of all the read fields.
         */
        private Map<String,Object> m_map = new HashMap<String,Object>();
    }

    /**
     * Provides access to ManagedObjectStreamClass.
     * @return the value of the m_desc private data member.
     */
    public ManagedObjectStreamClass getStreamClass() {
        // This descriptor decides which fields readFields reads, and in what order.
        return m_desc;
    }

    private ManagedObjectStreamClass m_desc;
}
