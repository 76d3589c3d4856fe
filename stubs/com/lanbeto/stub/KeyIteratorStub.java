/*
 * Stand-in for the native engine ("javaservice"): the key cursor natives of
 * platform.KeyQuery$KeyIterator. A cursor holds the objects that matched
 * when it opened, in the order asked; each is locked, and tested again, when
 * it is returned.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.KeyInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public final class KeyIteratorStub
{
    private static final class Cursor
    {
        final KeyIndex.Key m_key;
        final Predicate<Object[]> m_test;
        final List<Engine.Obj> m_found;
        final int m_lock;
        int m_next;

        Cursor(KeyIndex.Key key, Predicate<Object[]> test, List<Engine.Obj> found, int lock)
        {
            m_key = key;
            m_test = test;
            m_found = found;
            m_lock = lock;
        }
    }

    private static final Map<Long, Cursor> s_cursors = new ConcurrentHashMap<>();
    private static final AtomicLong s_lastHandle = new AtomicLong();

    private KeyIteratorStub()
    {
    }

    public static long _initKey(Object self, int objDomainId, int objTypeId, int keyDomainId,
                                int keyTypeId, int objLock, byte[] keyData)
    {
        KeyIndex.Key key = KeyIndex.key(keyTypeId);
        return open(objTypeId, key, KeyIndex.bound(key, key.m_fields.length, KeyIndex.EQ,
                                                   keyData),
                    KeyIndex.ASCENDING, objLock, 1);
    }

    public static long _initRange1(Object self, int objDomainId, int objTypeId,
                                   int keyDomainId, int keyTypeId, int orderBy, int objLock,
                                   int keyDepth, int rop, byte[] keyData, KeyInfo[] filters)
    {
        KeyIndex.Key key = KeyIndex.key(keyTypeId);
        return open(objTypeId, key,
                    KeyIndex.filtered(key, KeyIndex.bound(key, keyDepth, rop, keyData), filters),
                    orderBy, objLock, 1);
    }

    public static long _initRange2(Object self, int objDomainId, int objTypeId,
                                   int keyDomainId, int keyTypeId, int orderBy, int objLock,
                                   int keyDepth1, int rop1, byte[] keyData1, int keyDepth2,
                                   int rop2, byte[] keyData2, KeyInfo[] filters,
                                   int rangeQueryType)
    {
        KeyIndex.Key key = KeyIndex.key(keyTypeId);
        Predicate<Object[]> test = KeyIndex.bound(key, keyDepth1, rop1, keyData1)
            .and(KeyIndex.bound(key, keyDepth2, rop2, keyData2));
        return open(objTypeId, key, KeyIndex.filtered(key, test, filters), orderBy, objLock,
                    rangeQueryType);
    }

    /**
     * A minimum or maximum query keeps only the least or greatest match.
     */
    private static long open(int objTypeId, KeyIndex.Key key, Predicate<Object[]> test,
                             int orderBy, int objLock, int rangeQueryType)
    {
        List<Engine.Obj> found = KeyIndex.select(Engine.type(objTypeId), key, test);
        if (rangeQueryType == KeyIndex.MINIMUM && found.size() > 1)
        {
            found = found.subList(0, 1);
        }
        else if (rangeQueryType == KeyIndex.MAXIMUM && found.size() > 1)
        {
            found = found.subList(found.size() - 1, found.size());
        }
        if (orderBy != KeyIndex.ASCENDING)
        {
            Collections.reverse(found);
        }
        long handle = s_lastHandle.incrementAndGet();
        s_cursors.put(handle, new Cursor(key, test, found, objLock));
        return handle;
    }

    /**
     * The next match, locked, or null at the end.
     */
    public static Object _next(Object self, long handle)
    {
        Cursor cursor = s_cursors.get(handle);
        while (cursor != null && cursor.m_next < cursor.m_found.size())
        {
            Object attached = KeyIndex.attach(cursor.m_found.get(cursor.m_next++), cursor.m_key,
                                              cursor.m_test, cursor.m_lock);
            if (attached != null)
            {
                return attached;
            }
        }
        return null;
    }

    public static int _size(Object self, long handle)
    {
        Cursor cursor = s_cursors.get(handle);
        return (cursor == null) ? 0 : cursor.m_found.size();
    }

    public static void _delete(Object self, long handle)
    {
        s_cursors.remove(handle);
    }
}
