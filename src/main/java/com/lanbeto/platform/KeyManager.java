/*
 * Builds typed key queries by class or class name, and hands object references to native code to
 * update indexes or read a named key's data.
 */
package com.lanbeto.platform;

public class KeyManager<T>
{
    public KeyQuery<T> createKeyQuery(Class<T> klass, String keyName)
        throws KeyUnknownKeyNameError
    {
        return new KeyQuery<T>(klass, keyName);
    }

    public KeyQuery<T> createKeyQuery(String className, String keyName)
        throws KeyUnknownKeyNameError
    {
        return new KeyQuery<T>(className, keyName);
    }

    public static void updateIndexes(Object obj)
        throws ObjectNotUniqueError, ManagedClassError
    {
        // The reference lookup throws ManagedClassError if the object is not Managed or its
        // reference is still null.
        _updateIndexes(ManagedObject.getObjectReference(obj, "updateIndexes"));
    }

    public static void updateIndexes(byte[] objref)
        throws ObjectNotUniqueError
    {
        // Goes straight to native code, with none of the Managed or construction checks that the
        // Object overload makes.
        _updateIndexes(objref);
    }

    public static byte[] getKeyData(Object obj, String keyName)
        throws ManagedClassError, KeyUnknownKeyNameError
    {
        return _getKeyData(ManagedObject.getObjectReference(obj, "getKeyData"), keyName);
    }

    private static native void _updateIndexes(byte[] obj);
    private static native byte[] _getKeyData(byte[] obj, String keyName);
}
