/*
 * Stand-in for the native engine ("javaservice"): the extent cursor natives
 * of platform.ManagedObject$ExtentIterator. A cursor is a snapshot of the
 * objects of the type and its subtypes, taken when it opens.
 */
package com.lanbeto.stub;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ExtentIteratorStub
{
    private static final Map<Long, Iterator<Engine.Obj>> s_cursors = new ConcurrentHashMap<>();
    private static final AtomicLong s_lastHandle = new AtomicLong();

    private ExtentIteratorStub()
    {
    }

    public static long _new(Object self, String typeName, int objectLock)
    {
        long handle = s_lastHandle.incrementAndGet();
        s_cursors.put(handle, Engine.objectsOf(typeName).iterator());
        return handle;
    }

    /**
     * The next object that still exists, or null at the end.
     */
    public static Object _next(Object self, long cHandle)
    {
        Iterator<Engine.Obj> cursor = s_cursors.get(cHandle);
        while (cursor != null && cursor.hasNext())
        {
            Engine.Obj obj = Engine.find(cursor.next().m_id);
            if (obj != null)
            {
                return Engine.attach(obj);
            }
        }
        return null;
    }

    public static void _delete(Object self, long cHandle)
    {
        s_cursors.remove(cHandle);
    }
}
