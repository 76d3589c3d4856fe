package com.lanbeto.platform;

/**
 * When implemented, this API provides a best guess effort at providing a function
 * for serialization of an object's state to a stream. The JVM calls the writeObjectToStream 
 * function provided by the class when deserialization of a shared memory object needs to 
 * be forced to Anys and then forced back. The readObjectFromStream method is the complement
 * to the writeObjectToStream method and is to do special handling for deserialization after
 * mismatch detection.
 */
public interface ObjectMismatchTrigger
{
    /**
     * This function is used to write the state of an object into a ObjectOutputStream.
     *
     * @param osc Contains the classdescriptor
     * @param o the ObjectOutputStream to serialize to
     *
     * @throws java.io.IOException If an I/O error occurs while storing the object,
     * or if the type does not implement the interface.
     */
    void writeObjectToStream(final ManagedObjectStreamClass osc, final java.io.ObjectOutputStream o)
    throws java.io.IOException;

    /**
     * This function is used to read the state of an object from a ObjectInputStream.
     *
     * @param osc Contains the classdescriptor
     * @param o the ObjectInputStream to deserialize from
     *
     * @throws java.io.IOException If an I/O error occurs while reading the object,
     * or if the type does not implement the interface.
     */
    void readObjectFromStream(final ManagedObjectStreamClass osc, final java.io.ObjectInputStream o)
    throws java.io.IOException;
}
