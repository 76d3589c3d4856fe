/*
 * Stand-in for the native engine ("javaservice"): the natives of
 * platform.KeyManager. There are no index structures to update: a changed
 * key value is found by the next scan, so updating the indexes only checks
 * the unique keys.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.KeyUnknownKeyNameError;

public final class KeyManagerStub
{
    private KeyManagerStub()
    {
    }

    public static void _updateIndexes(byte[] obj)
    {
        KeyIndex.checkUnique(Engine.obj(obj));
    }

    /**
     * The object's value of the key, laid out as KeyQuery lays out key data.
     */
    public static byte[] _getKeyData(byte[] obj, String keyName)
    {
        Engine.Obj object = Engine.obj(obj);
        KeyIndex.Key key = KeyIndex.find(object.m_type, keyName);
        if (key == null)
        {
            throw new KeyUnknownKeyNameError("Unknown keyName " + keyName);
        }
        return KeyIndex.encode(key, KeyIndex.values(key, object));
    }
}
