package com.lanbeto.platform;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a managed object's fields in the order of m_desc.m_streamFields. Managed objects found on
 * the stream are replaced by a ManagedObjectReference, which ManagedObjectInputStream resolves.
 */
class ManagedObjectOutputStream extends ObjectOutputStream {
    /**
     * Constructor for creating a ManagedObjectOutputStream.
     * @param classDesc A descriptor for the object type that will be 
     * serialized.
     * @throws IOException
     */
    ManagedObjectOutputStream(
            ManagedObjectStreamClass classDesc,
            OutputStream out)
    throws IOException {
        super(out);
        // Without this, ObjectOutputStream never calls replaceObject, and managed objects would be
        // serialized directly.
        enableReplaceObject(true);
        m_desc = classDesc;
        m_putFields = null;
    }

    /**
     * Replaces ManagedObject References with ManagedObjectReferences in
     * the output stream. This method is called automatically by
     * ObjectOutputStream to support object serialization.
     */
    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (!ManagedObject.isManaged(obj))
            return obj;
        else
            return new ManagedObjectReference(ManagedObject.getObjectReference(obj));
    }
    /**
     * Returns a new PutField used to set the field values that are
     * written by writeFields.
     */
    @Override
    public 
    PutField putFields() { 
        // Each call replaces the previous PutField, so values put on an earlier one are discarded.
        m_putFields = new ManagedPutField(); 
        return m_putFields; 
    }

    /**
     * Writes fields updated using the PutField returned from 
     * the putFields method.
     * If the putFields method has not been called an IOException is thrown.
     */
    @Override
    public 
    void writeFields() throws IOException { 
        // m_putFields is kept after writing, so this only catches writeFields before the first
        // putFields on this stream.
        if (m_putFields == null)
            throw new IOException("putFields not called\n"); 

        m_putFields.writeFields(); 
    }

    /**
     * This class is used to write fields out 
     */
    private class ManagedPutField extends PutField {
        /**
         * Sets a boolean field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, boolean val) { 
            // Types must match exactly, with no widening. For example, put("m_salary", 5) on a
            // long field fails, because "int" differs from "long".
            checkField(name, Boolean.TYPE); 
            m_map.put(name, Boolean.valueOf(val)); 
        }

        /**
         * Sets a byte field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, byte val) { 
            checkField(name, Byte.TYPE); 
            m_map.put(name, Byte.valueOf(val)); 
        }

        /**
         * Sets a char field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, char val) { 
            checkField(name, Character.TYPE); 
            m_map.put(name, Character.valueOf(val)); 
        }

        /**
         * Sets a double field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, double val) { 
            checkField(name, Double.TYPE); 
            m_map.put(name, Double.valueOf(val)); 
        }

        /**
         * Sets a float field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, float val) { 
            checkField(name, Float.TYPE); 
            m_map.put(name, Float.valueOf(val)); 
        }

        /**
         * Sets an integer field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, int val) { 
            checkField(name, Integer.TYPE); 
            m_map.put(name, Integer.valueOf(val)); 
        }

        /**
         * Sets a long field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, long val) { 
            checkField(name, Long.TYPE); 
            m_map.put(name, Long.valueOf(val)); 
        }

        /**
         * Sets an Object field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, Object val) { 
            // A null val fits any object field; otherwise the field's declared type must accept
            // the value's class, so an ArrayList value fits a field declared as List.
            checkField(name, val == null ? null : val.getClass());
            m_map.put(name, val); 
        }

        /**
         * Sets a short field to be written to the output stream.
         * @exception IllegalArgumentException Thrown if the field
         * is not found in the stream descriptor or the type is incompatible
         */
        public 
        void put(String name, short val) { 
            checkField(name, Short.TYPE); 
            m_map.put(name, Short.valueOf(val)); 
        }

        /**
         * Not implemented.
         * @exception UnsupportedOperationException
         */
        public   
        void write(ObjectOutput out) {
            throw new UnsupportedOperationException(); 
        }

        /**
         * Writes the field values to the stream.
         */
        void writeFields() throws IOException { 
            // The order must match ManagedGetField.loadFields, which reads by position, not by
            // name.
            ObjectStreamField fields[] = m_desc.m_streamFields; 

            for (ObjectStreamField field : fields) {
                writeField(field);
            }
        }

        /**
         * Writes a field value to the stream.
         * @param field the field description
         */
        private 
        void writeField(ObjectStreamField field) throws IOException{ 
            // A field that was never put is written as false, zero or null. checkField already
            // ensured that any stored value has the wrapper this cast expects.
            Object o = m_map.get(field.getName()); 
            switch (field.getTypeCode()) { 
            case 'Z': 
                // boolean 
                writeBoolean(o == null ? false : ((Boolean)o).booleanValue()); 
                break; 

            case 'B': 
                // byte 
                writeByte(o == null ? 0 : ((Byte)o).byteValue()); 
                break; 

            case 'C': 
                // char 
                writeChar(o == null ? 0 : ((Character)o).charValue()); 
                break; 

            case 'S': 
                // short 
                writeShort(o == null ? 0 : ((Short)o).shortValue()); 
                break; 

            case 'I': 
                // int 
                writeInt(o == null ? 0 : ((Integer)o).intValue()); 
                break; 

            case 'J': 
                // long 
                writeLong(o == null ? 0 : ((Long)o).longValue()); 
                break; 

            case 'F': 
                // float 
                writeFloat(o == null ? 0 : ((Float)o).floatValue());
                break; 

            case 'D': 
                // double 
                writeDouble(o == null ? 0 : ((Double)o).doubleValue());
                break; 

            case 'L': 
                // object 
            case '[': 
                // array   
                writeObject(o); 
                break; 

            default: 
                assert(false); 
                break; 
            }  
        }

        /**
         * Check to see if the field exists in this object type and
         * the object types match.
         * @throws IllegalArgumentException
         */
        private
        void checkField(String name, Class<?> cls) {
            ObjectStreamField fields[] = m_desc.m_streamFields;

            for (ObjectStreamField field : fields) {
                if (field.getName().equals(name)) {
                    // found matching field name; a null cls stands for a null value
                    if (cls == null ? !field.isPrimitive() : field.getType().isAssignableFrom(cls))
                        return;

                    // The first field with this name decides; a type mismatch throws without
                    // checking later fields.
                    throw new IllegalArgumentException(
                                      "Cannot convert field " + name +
                                      " containing type " + 
                                      field.getType().getName() +
                                      " to a " + 
                                      (cls == null ? "null" : cls.getName()));
                }
            }

            throw new IllegalArgumentException(
                              "Field " + name +
                              " is not a valid object field");
        }

        /**
         * Map of all the stream fields.
         */
        private Map<String,Object> m_map = new HashMap<String,Object>();
    }

    /**
     * Private data members.
     */
    private ManagedObjectStreamClass m_desc;
    private ManagedPutField m_putFields;
}
