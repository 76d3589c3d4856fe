/*
 * Stand-in for the native engine ("javaservice"): the key natives of
 * platform.KeyQuery, over the objects of the Engine's store.
 */
package com.lanbeto.stub;

public final class KeyQueryStub
{
    private KeyQueryStub()
    {
    }

    /**
     * A completed object must not repeat the value of a unique key.
     */
    static void checkUnique(Engine.Obj obj)
    {
    }
}
