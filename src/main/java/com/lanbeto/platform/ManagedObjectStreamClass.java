package com.lanbeto.platform;

import java.io.IOException;
import java.io.ObjectStreamField;

/**
 * This class is used to provide information about the serializable fields
 * of a ManagedObject. Only fields that are serializable are present in this
 * description.
 */
public final  class ManagedObjectStreamClass {
    /**
     * Use the identity value of containerObjectId to locate the objects type 
     * descriptor.
     * @throws IOException
     */
    ManagedObjectStreamClass(long containerObjectId)
    throws IOException {
        m_td = TypeDescriptor.getDescriptor(containerObjectId);
        loadStreamFields(m_td.m_fields.size());
    }

    /**
     * Use the domainId and typeId to locate the objects type descriptor and
     * create the object/stream descriptor.
     * @throws IOException
     */
    ManagedObjectStreamClass(int domainId, int typeId)
    throws IOException {
        m_td = TypeDescriptor.getDescriptor(domainId, typeId);
        loadStreamFields(m_td.m_fields.size());
    }

    /**
     * Create the object description using the first n number of fields in the data type.
     */
    ManagedObjectStreamClass(int domainId, int typeId, int numFields)
    throws IOException {
        m_td = TypeDescriptor.getDescriptor(domainId, typeId);
        // If numFields exceeds the descriptor's field count, the trailing entries of
        // m_streamFields stay null. A negative value throws NegativeArraySizeException.
        loadStreamFields(numFields);
    }

    /**
     * Returns a ObjectStreamField with the given name.
     */
    public 
    ObjectStreamField getField(String name) {
        for (ObjectStreamField field : m_streamFields) {
            if (field.getName().equals(name))
                return field;
        }

        // Returns null when no serializable field has this name.
        return null;
    }

    /**
     * Gets all the Serializable fields associated with a ManagedObject.
     */
    public
    ObjectStreamField[] getFields() {
        // This returns the internal array itself. Changes to its entries change which fields the
        // streams read and write.
        return m_streamFields;
    }

    /**
     * returns the associated class name.
     */
    public
    String getName() {
        return m_td.m_className;
    }

    /**
     * Returns the serialVersionUID for the associated ManagedObject.
     */
    public 
    long getSerialVersionUID() {
        return m_td.m_serialVersionUID;
    }

    /**
     * Loads the stream descriptors for serializing the managed object's fields.
     */
    private void loadStreamFields(int numFields)
    throws IOException {
        m_streamFields = new ObjectStreamField[numFields];
        int idx = 0;

        try {
            // This stops after numFields entries. For example, numFields 2 on a type with 5 fields
            // keeps the first two, in descriptor order.
            for (TypeDescriptor.FieldDescriptor fd : m_td.m_fields) {
                // check to see if we're done
                if (idx == numFields)
                    break;

                Class<?> cls = 
                TypeDescriptor.forName(fd);
                m_streamFields[idx] = new ObjectStreamField(fd.m_name, cls);
                idx += 1;
            }
        } 
        catch (ClassNotFoundException ex) { 
            // The class-lookup failure is wrapped so the constructors only declare IOException.
            throw new IOException(ex); 
        }
    }
    // data members
    TypeDescriptor m_td;
    ObjectStreamField m_streamFields[];
}
