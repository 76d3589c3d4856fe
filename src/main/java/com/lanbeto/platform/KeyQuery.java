package com.lanbeto.platform;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A query object that is used to select managed objects using a key.
 * <p>
 * A query is prepared with one of the defineQuery methods and then
 * executed with getResults, getSingleResult, getOrCreateSingleResult,
 * getMinimumResult, getMaximumResult or cardinality.
 * <p>
 * Range queries (using the operators &lt;, &lt;=, &gt; or &gt;=) are only
 * supported on ordered keys and must use the first key field as the first
 * entry. Entries that cannot be part of the range are applied as filters.
 *
 * @param <T> Type of the objects returned by this query.
 */
public final class KeyQuery<T>
{
    /**
     * These codes are passed unchanged to native code through mapOrderBy, mapObjectLock and
     * mapComparisonOp.
     */
    private static final int SWRBTreeAscending = 1;
    private static final int SWRBTreeDescending = 2;
    static final int KeyOptReadLock = 1;
    static final int KeyOptWriteLock = 2;
    static final int KeyOptNoLock = 3;
    /**
     * This bounds the create retries in getOrCreateSingleResult.
     */
    private static final int MaxSelectRetries = 10;
    static final int ObjSrv_EQ = 1;
    static final int ObjSrv_NEQ = 2;
    static final int ObjSrv_GTE = 3;
    static final int ObjSrv_GT = 4;
    static final int ObjSrv_LTE = 5;
    static final int ObjSrv_LT = 6;
    private static final int RangeQueryType_Range = 1;
    private static final int RangeQueryType_Minimum = 2;
    private static final int RangeQueryType_Maximum = 3;

    /* Field type codes, used for type validation and key offsets */
    private static final int tkInvalid = 0;
    private static final int tkShort = 1;
    private static final int tkLong = 2;
    private static final int tkLongLong = 3;
    private static final int tkUShort = 4;
    private static final int tkULong = 5;
    private static final int tkULongLong = 6;
    private static final int tkFloat = 7;
    private static final int tkDouble = 8;
    private static final int tkBoolean = 9;
    private static final int tkChar = 10;
    private static final int tkOctet = 11;
    private static final int tkObjectReference = 12;
    private static final int tkStruct = 13;
    private static final int tkEnum = 14;
    private static final int tkString = 15;
    private static final int tkSequence = 16;
    private static final int tkArray = 17;
    private static final int tkException = 18;
    private static final int tkVoid = 19;
    private static final int tkOffset = 20;
    private static final int tkSize = 21;
    private static final int tkWChar = 22;
    private static final int tkAny = 23;
    private static final int tkNative = 24;
    private static final int tkType = 25;
    private static final int tkUnion = 26;
    private static final int tkDate = 27;        // Java only
    private static final int tkBinary = 28;      // Java only
    private static final int tkByte = 29;        // Java only

    /**
     * This method returns an iterable result of the objects that match the query.
     * <p>
     * If all key fields are specified with ==, the objects of a simple key
     * lookup are returned. Otherwise the key must be ordered and the objects
     * are returned in ascending order.
     * <p>
     * @param objectLock Lock mode to be used while fetching and accessing the objects.
     */
    public Iterable<T> getResults(LockMode objectLock) throws KeyIncompleteError
    {
        validateExecution();

        if (objectLock == null)
        {
            throw new NullPointerException();
        }

        // Full coverage compiles to an exact key with no range. KeyIterator runs it through
        // _initKey, where the ordering is not used.
        if (m_hasKeyCoverage)
        {
            return new KeyResultSet<T>(this, objectLock);
        }

        // validateExecution's assertion guarantees an ordered key on this path.
        assert (m_descriptor.m_ordered);
        return getResults(KeyOrderedBy.ASCENDING, objectLock);
    }

    /**
     * This method returns an iterable result of the objects that match the query in the
     * order specified. This will only succeed on ordered keys.
     * <p>
     * @param orderBy The order in which to return the objects.
     * @param objectLock Lock mode to be used while fetching and accessing the objects.
     * <p>
     * @see KeyOrderedBy
     */
    public Iterable<T> getResults(KeyOrderedBy orderBy,
                                  LockMode objectLock)
      throws KeyIncompleteError
    {
        validateExecution();
        // Unordered keys are rejected here even when the query is a complete == lookup.
        validateOrdered();

        if (objectLock == null)
        {
            throw new NullPointerException();
        }

        // orderBy is not checked for null; mapOrderBy treats any value other than ASCENDING, null
        // included, as descending.
        return new KeyResultSet<T>(this, orderBy, objectLock);
    }

    /**
     * This method returns the single object that matches a unique key query.
     * <p>
     * @param objectLock Lock mode to be used while fetching and accessing the object.
     * <p>
     * @return returns the single result.  Returns null if the object was not found.
     * <p>
     * @throws KeyIllegalKeyTypeError if the key is not unique.
     * @throws KeyMalformedQueryError if the query on an ordered key has range operators.
     * @throws KeyIncompleteError if not all key fields are present.
     */
    public T getSingleResult(LockMode objectLock)
      throws KeyIncompleteError, KeyIllegalKeyTypeError, KeyMalformedQueryError
    {
        validateExecution();

        if (!m_descriptor.m_unique)
        {
            throw new KeyIllegalKeyTypeError("Key is not unique");
        }

        // This is checked before coverage, so an ordered query with operators reports
        // KeyMalformedQueryError rather than KeyIncompleteError.
        if (m_descriptor.m_ordered && m_hasRangeOperators)
        {
            throw new KeyMalformedQueryError("Query has range operators");
        }

        // An unordered key cannot reach here without coverage. An ordered key may have been
        // defined with only part of its fields.
        if (m_descriptor.m_ordered)
        {
            validateKeyCoverage();
        }

        return attachObject(objectLock);
    }

    /**
     * Return the object that has the minimum key value of all the objects that
     * currently match this query.
     * <p>
     * @param objectLock - The lock mode to be used when getting the result.
     * <p>
     * @return - The object with the minimum key value or null if
     *           there isn't an object that matches the query.
     * <p>
     * @throws KeyIllegalKeyTypeError - Thrown when the key is not ordered.
     * @throws KeyMalformedQueryError - Thrown if the query uses an operator other
     *         than ==, &gt;= or &lt;=, or if the query requires a filter.
     */
    public T getMinimumResult(LockMode objectLock)
      throws KeyMalformedQueryError, KeyIllegalKeyTypeError
    {
        validateOrdered();

        // This stores the empty-key query in m_query. m_entries stays null, so getResults and
        // cardinality still fail afterwards with "No fields have been defined".
        if (m_query == null)
        {
            // No query has been defined; use an empty key.
            m_query = new CompiledQuery();
            m_query.m_keyInfo1 = new KeyInfo();
        }

        CompiledQuery query = m_query;
        // Filters appear when entries follow a range. Recompiling with FILTER_NONE folds a leading
        // chain of ==, >= and <= into the key. For a == 1, b >= 5, the defined query has a filter
        // on b, but the recompiled one has none. The recompiled query is used only in this call;
        // m_query keeps the original.
        if (m_query.m_filters != null)
        {
            query = compileOrderedQuery(CompileFilter.FILTER_NONE);
        }

        validateMinMaxQuery(query);

        // Two bounds on the first field: the native range iterator is asked for the minimum with
        // RangeQueryType_Minimum, reading ascending.
        if (m_query.m_keyInfo2 != null)
        {
            // Range case.
            assert(query.m_hasRange);
            Iterable<T> i =
                new KeyResultSet<T>(this,
                                    KeyOrderedBy.ASCENDING,
                                    objectLock,
                                    RangeQueryType_Minimum);
            // When nothing matches, next() returns the prefetched null rather than throwing, which
            // gives the documented null result. The iterator's native handle is then released by
            // finalize.
            return i.iterator().next();
        }

        // This covers one bound or an == key; the native minimum lookup uses keyInfo1's depth and
        // operator.
        return attachMinimum(query, objectLock);
    }

    /**
     * Return the object that has the maximum key value of all the objects that
     * currently match this query.
     * <p>
     * @param objectLock - The lock mode to be used when getting the result.
     * <p>
     * @return - The object with the maximum key value or null if
     *           there isn't an object that matches the query.
     * <p>
     * @throws KeyIllegalKeyTypeError - Thrown when the key is not ordered.
     * @throws KeyMalformedQueryError - Thrown if the query uses an operator other
     *         than ==, &gt;= or &lt;=, or if the query requires a filter.
     */
    public T getMaximumResult(LockMode objectLock)
      throws KeyMalformedQueryError, KeyIllegalKeyTypeError
    {
        validateOrdered();

        if (m_query == null)
        {
            // No query has been defined; use an empty key.
            m_query = new CompiledQuery();
            m_query.m_keyInfo1 = new KeyInfo();
        }

        CompiledQuery query = m_query;
        if (m_query.m_filters != null)
        {
            query = compileOrderedQuery(CompileFilter.FILTER_NONE);
        }

        validateMinMaxQuery(query);

        // Two bounds: this mirrors the minimum case, reading descending with
        // RangeQueryType_Maximum.
        if (m_query.m_keyInfo2 != null)
        {
            // Range case.
            assert(query.m_hasRange);
            Iterable<T> i =
                new KeyResultSet<T>(this,
                                    KeyOrderedBy.DESCENDING,
                                    objectLock,
                                    RangeQueryType_Maximum);
            return i.iterator().next();
        }

        return attachMaximum(query, objectLock);
    }

    /**
     * This method returns the single object that matches a unique key query.
     * If no object matches, one is created using the key values and the
     * additional fields.
     * <p>
     * @param objectLock Lock mode to be used while fetching and accessing the object.
     * @param additionalFields - Fields that will be used to create the object if the
     *        object doesn't exist. These fields must not be part of the key.
     * <p>
     * @return the matching object, or the newly created object.
     * <p>
     * @throws com.lanbeto.platform.KeyIncompleteError if not all key fields are present.
     * @throws com.lanbeto.platform.KeyIllegalKeyTypeError if the key is not unique.
     * @throws com.lanbeto.platform.KeyIllegalFieldError if an additional field is
     * part of the key or has an unsupported type.
     * @throws com.lanbeto.platform.KeyMalformedQueryError if the query
     * is on an ordered key and contains range operators.
     * @throws com.lanbeto.platform.ObjectNotUniqueError if the object could not
     * be created after a number of retries.
     */
    public T getOrCreateSingleResult(LockMode objectLock,
                                     KeyFieldValueList additionalFields)
      throws KeyIncompleteError,
             KeyIllegalKeyTypeError,
             KeyIllegalFieldError,
             KeyMalformedQueryError
    {
        validateExecution();

        if (!m_descriptor.m_unique)
        {
            throw new KeyIllegalKeyTypeError("Key is not unique");
        }

        if (m_descriptor.m_ordered && m_hasRangeOperators)
        {
            throw new KeyMalformedQueryError("Query has range operators");
        }

        // Unordered keys already had complete coverage enforced by defineQuery.
        if (m_descriptor.m_ordered)
        {
            validateKeyCoverage();
        }

        /* The additional fields must not be part of the key. They are extra
           values not used to uniquely identify the object */
        ArrayList<CreateBuffer> createValues = null;
        // Additional fields are checked and encoded before any lookup. A key field or an
        // unsupported value therefore fails before an object is found or created.
        if (additionalFields != null)
        {
            createValues = new ArrayList<CreateBuffer>();
            for (KeyFieldEntry fe : additionalFields.m_entries)
            {
                if (findField(fe))
                {
                    throw new KeyIllegalFieldError("Field " + fe.m_name +
                                                   " in additionalFields list is part of the key.");
                }
                CreateBuffer cb = new CreateBuffer(fe);
                createValues.add(cb);
            }
        }
        
        /* Find the object. Retry if someone else was creating it */
        T obj = null;
        boolean retry = true;
        int retryCount = 0;
        while (retry)
        {
            // Each retry repeats the lookup, so an object that a competing creator has finished is
            // returned instead of being created again.
            obj = attachObject(objectLock);

            if (obj != null)
            {
                /* Got the object back */
                retry = false;
            }
            else
            {

                /* We need to construct an instance of the object.
                   First, build the parameter list to pass to the constructor */
                try
                {
                    KeyConstructor kc = new KeyConstructor();
                    for (KeyFieldEntry fe : m_entries)
                    {
                        kc.addKeyValue(fe.m_name, fe.m_value);
                    }
                    if (additionalFields != null)
                    {
                        for (KeyFieldEntry fe : additionalFields.m_entries)
                        {
                            kc.addKeyValue(fe.m_name, fe.m_value);
                        }
                    }

                    /* Invoke the constructor on the supplied class if there is one,
                       otherwise on the class named by the key descriptor */
                    if (m_klass != null)
                    {
                        obj = (T)kc.invokeConstructor(m_klass);
                    }
                    else
                    {
                        obj = (T)kc.invokeConstructor(m_descriptor.m_className);
                    }
                    /* If no constructor was invoked, create the object natively. */
                    if (obj == null)
                    {
                        // The native create gets the compiled key data and the encoded additional
                        // fields. createValues is null when additionalFields was null.
                        obj = createObject(createValues);
                    }
                    retry = false;
                }
                catch (ObjectNotUniqueError ex)
                {
                    // Eleven ObjectNotUniqueErrors are absorbed and the twelfth is rethrown. The
                    // count is 0 to 10 before incrementing on the absorbed ones and 11 on the
                    // last.
                    if (retryCount++ > MaxSelectRetries)
                    {
                        throw ex;
                    }
                }
            }
        }

        return obj;
    }

    /**
     * Determine the number of objects that match the query.
     */
    public int cardinality()
      throws KeyIncompleteError
    {
        validateExecution();

        // The count comes from the native handle with no object lock. The constructor has already
        // fetched the first object. The iterator is disposed at once instead of waiting for
        // finalization.
        KeyIterator<T> ki = new KeyIterator<T>(this,
                                               KeyOrderedBy.ASCENDING,
                                               LockMode.NOLOCK,
                                               RangeQueryType_Range);
        int cardinality = ki.size();
        ki.dispose();
        return cardinality;
    }

    /**
     * Prepare this KeyQuery for execution by providing the values to be
     * used in the find.
     * <p>
     * For unordered keys all key fields must be present.
     * <p>
     * @param keyFields List of fields to be used in the query.
     * <p>
     * @throws KeyIncompleteError Thrown if not all key fields are present
     * on an unordered key.
     * <p>
     * @throws KeyIllegalFieldError Thrown if the field name does not refer
     * to a key field or the value has the wrong type.
     * <p>
     * @throws KeyNullValueError Thrown if a non-String type is passed as
     * a null value.
     * <p>
     * @throws KeyMalformedQueryError Thrown if the fields are invalid, (for
     * example no fields or duplicate fields).
     */
    public void defineQuery(KeyFieldValueList keyFields)
      throws KeyIncompleteError,
             KeyIllegalFieldError,
             KeyMalformedQueryError,
             KeyNullValueError
    {
        processFields(keyFields.getEntries());
        // Unordered keys must be complete. Ordered keys may be partial, but then they must satisfy
        // validateOrderedKey.
        if (!m_descriptor.m_ordered)
        {
            validateKeyCoverage();
        }
        else if (!m_hasKeyCoverage)
        {
            validateOrderedKey();
        }

        m_query = compileQuery();
    }

    /**
     * Prepare this KeyQuery for execution using the specified list of fields,
     * which may contain range operators. Only supported on ordered keys.
     * <p>
     * @param keyFields List of fields to be used in the query.
     * <p>
     * @throws KeyIllegalFieldError Thrown if the field name does not refer
     * to a key field or the value has the wrong type.
     * <p>
     * @throws KeyNullValueError Thrown if a non-String type is passed as
     * a null value.
     * <p>
     * @throws KeyIllegalKeyTypeError if the key is not an ordered key.
     * <p>
     * @throws KeyMalformedQueryError if the query does not start with the
     * first key field or uses != on it.
     */
    public void defineQuery(KeyFieldValueRangeList keyFields)
      throws KeyIllegalFieldError,
             KeyMalformedQueryError,
             KeyNullValueError
    {
        // The key type is checked before processFields, so an unordered key is rejected with the
        // previous definition intact.
        validateOrdered();

        processFields(keyFields.getEntries());

        if (!m_hasKeyCoverage)
        {
            /* Not a simple find so validate ordered key query */
            validateOrderedKey();
        }

        m_query = compileQuery();
    }

    /**
     * Specify the set of nodes on which this query will execute.
     * <p>
     * If this method is not called or a value of LOCAL is specified
     * the query executes locally.
     * <p>
     * @param queryScope the query execution scope
     * <p>
     * @throws IllegalArgumentException if the scope is invalid.
     * <p>
     * @throws ResourceUnavailableException if distributed queries are
     * not available.
     * @see QueryScope
     */
    public final void setQueryScope(QueryScope queryScope)
      throws IllegalArgumentException, ResourceUnavailableException
    {
        // LOCAL is stored as null, which is the value every execution path tests to stay local. A
        // null queryScope throws NullPointerException here.
        if (queryScope.getScope() == QueryScope.Scope.LOCAL)
        {
            m_queryScope = null;
        }
        else
        {
            // m_queryScope is assigned only after initialization and audit succeed, so a call that
            // throws leaves the earlier scope in place.
            ManagedObject.initializeDistributedQuery();
            queryScope.audit();
            m_queryScope = queryScope;
        }
    }

    //
    // public String toString()
    // Return a string describing the key query, including the Java
    // constructor for unique keys and any filtered fields.
    //
    @Override
    public String toString()
      throws KeyIncompleteError
    {
        StringBuilder res = new StringBuilder();

        // Only a unique, fully covered query is shown as selecting a single object, and only that
        // form lists the Java constructor.
        if (m_descriptor.m_unique && m_hasKeyCoverage)
        {
            res.append("select obj with query scope ");
            res.append(getQueryScope());
            res.append(" from ");
        }
        else
        {
            res.append("for obj with query scope ");
            res.append(getQueryScope());
            res.append(" in ");
        }

        res.append(m_descriptor.m_className);
        res.append(" using ");
        res.append(m_descriptor.m_keyName);
        res.append(" where (");

        boolean firstField = true;
        for (KeyFieldEntry fe : m_entries)
        {
            if (!firstField)
            {
                res.append(" && ");
            }
            else
            {
                firstField = false;
            }

            res.append(fe.m_name);
            res.append(getComparisonOp(fe.m_op));

            res.append(fe.m_value);
        }
        res.append(")");

        if (m_descriptor.m_unique && m_hasKeyCoverage)
        {
            res.append(";");
        }
        else
        {
            res.append(" { }");
        }

        /* List the constructor for unique key lookups */
        if (m_descriptor.m_unique && m_hasKeyCoverage)
        {
            /* We need the parameter list to pass to displayConstructor */
            KeyConstructor	kc;

            kc = new KeyConstructor();
            for (KeyFieldEntry fe : m_entries)
            {
                kc.addKeyValue(fe.m_name, fe.m_value);
            }

            res.append(" Java constructor: ");
            if (m_klass != null)
            {
                res.append(kc.displayConstructor(m_klass));
            }
            else
            {
                res.append(kc.displayConstructor(m_descriptor.m_className));
            }
        }

        /* Attach filter info: only in range case */
        if (m_query != null && m_query.m_filters != null)
        {
            for (int i = 0; i < m_query.m_filters.size(); i++)
            {
                KeyInfo filter = m_query.m_filters.get(i);
                int keyDepth = 0;
                for (FieldDescriptor fd : m_descriptor.m_fields)
                {
                    // A filter's depth is the index of its field in m_descriptor.m_fields, so the
                    // loop walks that many fields to find the name.
                    if (keyDepth == filter.m_keyDepth)
                    {
                        res.append(" [ Warning: field '");
                        res.append(fd.m_name);
                        res.append("' filtered ]");
                        break;
                    }
                    else
                    {
                        keyDepth++;
                    }
                }
            }
        }

        return (res.toString());
    }

    /**
     * Clear the cache of key query metadata.
     */
    public static void resetCache()
    {
        // KeyQuery objects that already exist keep their descriptors. Only queries constructed
        // afterwards reload metadata.
        m_map = new ConcurrentHashMap<String, KeyDescriptor>();
    }

    private QueryScope.Scope getQueryScope()
    {
        return m_queryScope == null ? QueryScope.Scope.LOCAL : m_queryScope.getScope();
    }
    
    //
    // Class(es):  KeyDescriptor
    // KeyDescriptor represents the metadata retrieved about a key.
    //
    private static class KeyDescriptor
    {
        /**
         * _getKeyDescriptor fills in the flags, ids and fields. The order of m_fields is the key
         * field order that validation, compilation and filter offsets rely on.
         */
        KeyDescriptor(String className,
                      String keyName)
        {
            m_className = className;
            m_keyName = keyName;

            m_fields = new ArrayList<FieldDescriptor>();
            m_ordered = false;
            m_unique = false;
        }

        private final String m_className;
        private final String m_keyName;
        // Information set from metadata
        private ArrayList<FieldDescriptor> m_fields;
        private boolean m_ordered;
        private boolean m_unique;
        private int m_objDomainId;                      // Object Domain Id
        private int m_objTypeId;                        // Object Type Id
        private int m_keyDomainId;                      // Key Domain Id
        private int m_keyTypeId;                        // Key Type Id
    }

    //
    // Class: CompiledQuery
    // Encapsulates a compiled query
    //
    private static class CompiledQuery
    {
        /**
         * A simple query holds only m_keyInfo1, with m_hasRange false. An ordered query always has
         * m_keyInfo1 as a range, m_keyInfo2 when the first field has a second bound, and m_filters
         * for the remaining entries.
         */
        CompiledQuery()
        {
            m_keyInfo1 = null;
            m_keyInfo2 = null;
            m_filters = null;
            m_hasRange = false;
        }

        /**
         * The first call fills m_keyInfo1 and the second m_keyInfo2. A third is stopped by the
         * assertion.
         */
        void addRange(KeyInfo keyInfo)
        {
            if (m_keyInfo1 == null)
            {
                m_keyInfo1 = keyInfo;
            }
            else
            {
                assert(m_keyInfo2 == null);
                m_keyInfo2 = keyInfo;
            }

            m_hasRange = true;
        }

        void addKeyInfo(KeyInfo keyInfo)
        {
            assert(!m_hasRange);
            assert(m_keyInfo1 == null);

            m_keyInfo1 = keyInfo;
        }

        void addFilter(KeyInfo keyInfo)
        {
            // Filters are only added after a range has been added.
            assert(m_hasRange);
            if (m_filters == null)
            {
                m_filters =
                    new ArrayList<KeyInfo>();
            }

            m_filters.add(keyInfo);
        }

        KeyInfo m_keyInfo1;
        KeyInfo m_keyInfo2;
        ArrayList<KeyInfo> m_filters;
        boolean m_hasRange;
    }

    //
    // Class:  FieldDescriptor
    // Describes a field in the key.  This is the metadata needed to
    // perform validation and key construction.
    //
    private static class FieldDescriptor
    {
        FieldDescriptor(String name,
                        int typeCode)
        {
            m_name = name;
            m_typeCode = typeCode;
        }

        @SuppressWarnings("fallthrough")
        int getTypeCode()
        {
            // Map the following TypeCodes
            //    UShort to Short.
            //    ULong to Long.
            //    ULongLong to LongLong.
            //    Char and Octet to Byte.
            int typeCode = m_typeCode;

            // Unsigned codes fold into their signed forms, and Char and Octet into Byte, so a
            // single Java wrapper type matches each pair.
            switch (typeCode)
            {
                case tkUShort:
                    typeCode = tkShort;
                    break;
                case tkULong:
                    typeCode = tkLong;
                    break;
                case tkULongLong:
                    typeCode = tkLongLong;
                    break;
                case tkChar:
                case tkOctet:
                    typeCode = tkByte;
                    break;
                default:
            }

            assert(typeCode != tkInvalid);

            return (typeCode);
        }
        private final String m_name;                  // Field Name
        private final int m_typeCode;                 // Field Type code
    }

    // Cache of key descriptors, looked up by classname.keyname.
    private static Map<String, KeyDescriptor> m_map = new ConcurrentHashMap<String, KeyDescriptor>();

    private KeyQuery()
    {

    }

    KeyQuery(Class<T> klass,
             String keyName)
      throws KeyUnknownKeyNameError
    {        
        init(klass, klass.getName(), keyName);
    }

    KeyQuery(String className,
             String keyName)
      throws KeyUnknownKeyNameError
    {        
        init(null, className, keyName);
    }

    void init(Class<?> klass,
              String className,
              String keyName)
      throws KeyUnknownKeyNameError
    {
        /* Only keep the class if it can be instantiated */
        if (klass != null)
        {
            // Interfaces and abstract classes cannot be constructed. With m_klass null,
            // getOrCreateSingleResult and toString fall back to the descriptor's class name.
            m_klass =
                (!klass.isInterface() &&
                 !Modifier.isAbstract(klass.getModifiers())) ? klass : null;
        }

        StringBuilder keyDesc =
            new StringBuilder(className.length() + keyName.length() + 16);

        keyDesc.append(className);
        keyDesc.append('.');
        keyDesc.append(keyName);

        //
        // Attempt to lookup a cached descriptor for this key based on
        // classname.keyname.
        //
        m_descriptor = m_map.get(keyDesc.toString());

        //
        // If the descriptor isn't in the static map then retrieve it
        // through native code and add it to the map.
        //
        if (m_descriptor == null)
        {
            // The cache key is "className.keyName", so class a.B with key k is cached as "a.B.k".
            // If two threads miss at once, both load the descriptor, and the later put replaces
            // the earlier one.
            m_descriptor = new KeyDescriptor(className, keyName);
            if (!_getKeyDescriptor(m_descriptor))
            {
                // A failed lookup is not cached, so the next query on the same key asks native
                // code again.
                throw new KeyUnknownKeyNameError("Unknown keyName " + keyName);
            }

            m_map.put(keyDesc.toString(), m_descriptor);
        }

        // The query starts undefined, and execution fails in validateExecution until a defineQuery
        // succeeds.
        m_hasKeyCoverage = false;
        m_hasRangeOperators = false;
        m_queryScope = null;
    }

    //
    // Method(s):  processFields
    // Validate the key fields and check for key coverage.
    //
    private void processFields(ArrayList<KeyFieldEntry> entries)
        throws KeyIllegalFieldError,
               KeyMalformedQueryError,
               KeyNullValueError
    {
        // m_query is cleared first, so a define that throws leaves the query unexecutable. This
        // keeps an earlier compiled query from being run with the new entries.
        m_query = null;
        m_entries = entries;

        validateFields();

        checkForKeyCoverage();
    }

    // Class(es):  KeyIterator
    // Responsible for mapping a native query handle and other query parameters
    // into a java.util.Iterator.
    //
    private static class KeyIterator<T>
      implements Iterator<T>
    {
        KeyIterator(KeyQuery<T> keyQuery,
                    KeyOrderedBy orderBy,
                    LockMode objectLock,
                    int rangeQueryType)
        {
            CompiledQuery compiledQuery = keyQuery.m_query;
            KeyDescriptor keyDescriptor = keyQuery.m_descriptor;
            QueryScope queryScope = keyQuery.m_queryScope;
            DistributedQuery distributedQuery = null;

            if (queryScope != null)
            {
                distributedQuery = keyQuery.getDistributedQuery();
            }

            assert(compiledQuery.m_keyInfo1 != null);
            // There are three shapes. With no range, the exact key goes to _initKey. With one
            // bound, _initRange1 is used with filters. With two bounds on the first field,
            // _initRange2 is used and also takes the range query type.
            if (!compiledQuery.m_hasRange)
            {
                // For a non-local scope, matching objects are loaded from the other nodes first,
                // so the local iterator created next can return them.
                if (queryScope != null &&
                    distributedQuery != null)
                {
                    distributedQuery.loadObjects(queryScope,
                                                 keyDescriptor.m_objDomainId,
                                                 keyDescriptor.m_objTypeId,
                                                 keyDescriptor.m_keyDomainId,
                                                 keyDescriptor.m_keyTypeId,
                                                 compiledQuery.m_keyInfo1.array(),
                                                 mapObjectLock(objectLock));
                }

                m_cHandle =
                    _initKey(keyDescriptor.m_objDomainId,
                             keyDescriptor.m_objTypeId,
                             keyDescriptor.m_keyDomainId,
                             keyDescriptor.m_keyTypeId,
                             mapObjectLock(objectLock),
                             compiledQuery.m_keyInfo1.array());
            }
            else if (compiledQuery.m_keyInfo2 == null)
            {
                assert(compiledQuery.m_hasRange);
                assert(compiledQuery.m_keyInfo2 == null);

                KeyInfo[] filters =
                    compiledQuery.m_filters == null ? null :
                    compiledQuery.m_filters.toArray(new KeyInfo[0]);

                if (queryScope != null &&
                    distributedQuery != null)
                {
                    distributedQuery.loadRange1(queryScope,
                                                keyDescriptor.m_objDomainId,
                                                keyDescriptor.m_objTypeId,
                                                keyDescriptor.m_keyDomainId,
                                                keyDescriptor.m_keyTypeId,
                                                keyQuery.mapOrderBy(orderBy),
                                                mapObjectLock(objectLock),
                                                compiledQuery.m_keyInfo1.m_keyDepth,
                                                compiledQuery.m_keyInfo1.m_rop,
                                                compiledQuery.m_keyInfo1.array(),
                                                filters);
                }

                m_cHandle =
                    _initRange1(keyDescriptor.m_objDomainId,
                                keyDescriptor.m_objTypeId,
                                keyDescriptor.m_keyDomainId,
                                keyDescriptor.m_keyTypeId,
                                keyQuery.mapOrderBy(orderBy),
                                mapObjectLock(objectLock),
                                compiledQuery.m_keyInfo1.m_keyDepth,
                                compiledQuery.m_keyInfo1.m_rop,
                                compiledQuery.m_keyInfo1.array(),
                                filters);
            }
            else
            {
                assert(compiledQuery.m_hasRange);
                assert(compiledQuery.m_keyInfo2 != null);

                KeyInfo[] filters =
                    compiledQuery.m_filters == null ? null :
                    compiledQuery.m_filters.toArray(new KeyInfo[0]);

                if (queryScope != null &&
                    distributedQuery != null)
                {
                    distributedQuery.loadRange2(queryScope,
                                                keyDescriptor.m_objDomainId,
                                                keyDescriptor.m_objTypeId,
                                                keyDescriptor.m_keyDomainId,
                                                keyDescriptor.m_keyTypeId,
                                                keyQuery.mapOrderBy(orderBy),
                                                mapObjectLock(objectLock),
                                                compiledQuery.m_keyInfo1.m_keyDepth,
                                                compiledQuery.m_keyInfo1.m_rop,
                                                compiledQuery.m_keyInfo1.array(),
                                                compiledQuery.m_keyInfo2.m_keyDepth,
                                                compiledQuery.m_keyInfo2.m_rop,
                                                compiledQuery.m_keyInfo2.array(),
                                                filters,
                                                rangeQueryType);
                }

                m_cHandle =
                    _initRange2(keyDescriptor.m_objDomainId,
                                keyDescriptor.m_objTypeId,
                                keyDescriptor.m_keyDomainId,
                                keyDescriptor.m_keyTypeId,
                                keyQuery.mapOrderBy(orderBy),
                                mapObjectLock(objectLock),
                                compiledQuery.m_keyInfo1.m_keyDepth,
                                compiledQuery.m_keyInfo1.m_rop,
                                compiledQuery.m_keyInfo1.array(),
                                compiledQuery.m_keyInfo2.m_keyDepth,
                                compiledQuery.m_keyInfo2.m_rop,
                                compiledQuery.m_keyInfo2.array(),
                                filters,
                                rangeQueryType);
            }
            // The first object is prefetched; hasNext only tests whether it is null.
            m_next = _next(m_cHandle);
        }

        public boolean hasNext()
        {
            return (m_next != null);
        }

        /**
         * Returns the prefetched object and fetches the next one. Calling next() past the end
         * returns null instead of throwing NoSuchElementException, and that call releases the
         * native handle.
         */
        public T next()
        {
            T t = m_next;
            if (m_cHandle != 0L)
            {
                m_next = _next(m_cHandle);
                if (t == null)
                {
                    dispose();
                }
            }
            return (t);
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * dispose() can be called repeatedly. Once the handle is zero, later next() calls return
         * null without calling native code.
         */
        private void dispose()
        {
            if (m_cHandle != 0L)
            {
                _delete(m_cHandle);
            }
            m_cHandle = 0L;
            m_next = null;
        }

        /**
         * This releases the handle of iterators that were never read past their end.
         */
        @Override
        protected void finalize()
        {
            dispose();
        }

        int size()
        {
            return _size(m_cHandle);
        }

        native long _initKey(int objDomainId,
                             int objTypeId,
                             int keyDomainId,
                             int keyTypeId,
                             int objLock,
                             byte[] keyData);

        native long _initRange1(int objDomainId,
                                int objTypeId,
                                int keyDomainId,
                                int keyTypeId,
                                int orderBy,
                                int objLock,
                                int keyDepth,
                                int rop,
                                byte[] keyData,
                                KeyInfo[] filters);

        native long _initRange2(int objDomainId,
                                int objTypeId,
                                int keyDomainId,
                                int keyTypeId,
                                int orderBy,
                                int objLock,
                                int keyDepth1,
                                int rop1,
                                byte[] keyData1,
                                int keyDepth2,
                                int rop2,
                                byte[] keyData2,
                                KeyInfo[] filters,
                                int rangeQueryType);

        native int _size(long handle);

        native T _next(long handle);

        native void _delete(long handle);

        private long m_cHandle;
        private T m_next;
    }

    //
    // Class: CreateBuffer
    // A field value passed to an object create, together with its
    // name and type code.
    //
    private static class CreateBuffer
        extends KeyBuffer
    {
        CreateBuffer(KeyFieldEntry fe)
          throws KeyIllegalFieldError
        {
            m_name = fe.m_name;
            // The type code comes from the Java value, so a null value gets the String code.
            m_typeCode = KeyQuery.getTypeCode(fe.m_value);

            try
            {
                writeObject(fe.m_value);
            }
            catch (IllegalArgumentException iae)
            {
                throw new KeyIllegalFieldError("Field " + fe.m_name + " containing " +
                                               fe.m_value.getClass() + " is not supported");
            }
        }
        // Information about the field.
        String m_name;
        int m_typeCode;
    }

    //
    // Class: KeyResultSet
    // Maintain the state necessary to iterate over the resultset of a
    // Key query. KeyResultSet is also Iterable.
    //
    private class KeyResultSet<T>
      implements Iterable<T>
    {
        KeyResultSet(KeyQuery<T> keyQuery,
                     KeyOrderedBy orderBy,
                     LockMode objectLock)
        {
            m_keyQuery = keyQuery;
            m_orderBy = orderBy;
            m_objectLock = objectLock;
            m_rangeQueryType = RangeQueryType_Range;
        }

        KeyResultSet(KeyQuery<T> keyQuery,
                     KeyOrderedBy orderBy,
                     LockMode objectLock,
                     int rangeQueryType)
        {
            m_keyQuery = keyQuery;
            m_orderBy = orderBy;
            m_objectLock = objectLock;
            m_rangeQueryType = rangeQueryType;
        }

        KeyResultSet(KeyQuery<T> keyQuery,
                     LockMode objectLock)
        {
            m_keyQuery = keyQuery;
            m_orderBy = KeyOrderedBy.ASCENDING;
            m_objectLock = objectLock;
            m_rangeQueryType = RangeQueryType_Range;
        }

        /**
         * Each call opens a new native iterator from the query's current m_query. The result can
         * be walked more than once, and each pass reflects a query redefined after getResults
         * returned.
         */
        public Iterator<T> iterator()
        {
            return new KeyIterator<T>(m_keyQuery,
                                      m_orderBy,
                                      m_objectLock,
                                      m_rangeQueryType);
        }

        KeyOrderedBy m_orderBy;
        LockMode m_objectLock;
        int m_rangeQueryType;
        final KeyQuery<T> m_keyQuery;
    }

    //
    // Shared variables and methods
    //

    private KeyDescriptor m_descriptor;

    // The compiled query, built when the query is defined.
    private CompiledQuery m_query;

    // The list of query elements.
    private ArrayList<KeyFieldEntry> m_entries;

    private boolean m_hasKeyCoverage;
    private boolean m_hasRangeOperators;

    // QueryScope - Null for local queries
    private QueryScope m_queryScope;

    // Java Class for the object
    private Class<?> m_klass;

    //
    // Method: validateFields
    // Validate the fields and throw errors on duplicates or missing fields.
    //
    private void validateFields()
      throws KeyIllegalFieldError,
             KeyMalformedQueryError,
             KeyNullValueError
    {
        int count = 0;
        for (KeyFieldEntry fe : m_entries)
        {
            validateField(fe);
            ++count;
        }

        if (count == 0)
        {
            throw new KeyMalformedQueryError("No fields defined");
        }
        else
        {
            // Duplicates are rejected only for unordered keys. An ordered key may repeat a field,
            // as in a >= 1 and a < 10.
            if (!m_descriptor.m_ordered && count > 1)
            {
                validateNoDups();
            }
        }
    }

    //
    // Method: validateField
    // Validate that each field passed to the query is a key field and
    // that its value has the field's type.
    //
    private void validateField(KeyFieldEntry fe)
      throws KeyIllegalFieldError,
             KeyMalformedQueryError,
             KeyNullValueError
    {
        // Validate that the entry passed is a valid field.
        boolean found = false;
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            if (fe.m_name.equals(fd.m_name))
            {
                validateValue(fd, fe);
                found = true;
            }
        }

        if (!found)
        {
            throw new KeyIllegalFieldError("Field " + fe.m_name + " " +
                                           "is not part of the key");
        }
    }

    // findField
    // See if the field (passed by name) is part of the key.
    private boolean findField(KeyFieldEntry fe)
    {
        // Returns on the first match; only the field name is compared, not the value's type.
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            if (fe.m_name.equals(fd.m_name))
            {
                return(true);
            }
        }
        return(false);
    }

    //
    // Method: validateNoDups
    // Validate that a key field only appears once in the list. Fields can
    // only appear more than once when an ordered key is used.
    //
    @SuppressWarnings("fallthrough")
    private void validateNoDups()
      throws KeyMalformedQueryError
    {
        assert(!m_descriptor.m_ordered);

        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            int count = 0;
            for (KeyFieldEntry fe : m_entries)
            {
                if (fd.m_name.equals(fe.m_name))
                {
                    ++count;
                }
            }

            if (count > 1)
            {
                throw new KeyMalformedQueryError("Field " + fd.m_name + " " +
                                                 "exists more than once in the KeyFieldValueList list");
            }
        }
    }

    //
    // Method: validateValue(FieldDescriptor)
    // Validate that the type of the value passed to the query matches
    // the type of the key field. Only string fields may be null.
    // 
    @SuppressWarnings("fallthrough")
    private void validateValue(FieldDescriptor fd,
                               KeyFieldEntry fe)
      throws KeyIllegalFieldError,
             KeyNullValueError
    {
        // Check for null or type mismatch.
        Object value = fe.m_value;
        int typeCode = getTypeCode(value);
        // The value is compared with the normalised field type. A ULong field takes an Integer, a
        // ULongLong field a Long, and Char or Octet fields a Byte. A null value reads as String,
        // so it passes only on String fields.
        if (!(typeCode == fd.getTypeCode()))
        {
            if (value != null)
            {
                throw new KeyIllegalFieldError("Illegal type " + getTCString(typeCode) +
                                               " for field " + fd.m_name + ", " +
                                               "expected " + getTCString(fd.getTypeCode()));
            }
            else
            {
                throw new KeyNullValueError("Null value for field " + fd.m_name + ", " +
                                            "non-string keys cannot be null");
            }
        }

        // Strings are the only keys allowed to be null. At this point the
        // type code is correct so encode the null as a zero length string.
        if (value == null)
        {
            assert(typeCode == tkString) : typeCode;
            // The entry itself is changed, so key data and toString later show an empty string for
            // it.
            fe.m_value = new String();
        }
    }

    //
    // Method: checkForKeyCoverage
    // Check for the key coverage required to allow a Simple Key query.
    // (All key fields ==, all key fields included once.)
    //
    private void checkForKeyCoverage()
    {
        boolean checkCoverage = true;
        for (KeyFieldEntry fe : m_entries)
        {
            // A simple find is one where a !=, <,  >, <= or >= query is
            // NOT used.
            if (fe.m_op != KeyComparisonOperator.EQ)
            {
                checkCoverage = false;
                break;
            }
        }

        // Simple finds can only use every key field exactly once.
        if (checkCoverage)
        {
            int count = 0;
            int[] fieldCnt = new int[m_descriptor.m_fields.size()];
            for (FieldDescriptor fd : m_descriptor.m_fields)
            {
                fieldCnt[count] = 0;
                for (KeyFieldEntry fe : m_entries)
                {
                    if (fd.m_name.equals(fe.m_name))
                    {
                        ++fieldCnt[count];
                    }
                }
                ++count;
            }

            // Coverage needs every key field exactly once. A repeated == field (a == 1, a == 2) or
            // a missing field leaves coverage false, and such a query takes the ordered path.
            m_hasKeyCoverage = true;
            m_hasRangeOperators = false;
            for (int i = 0; i < count; ++i)
            {
                if (fieldCnt[i] != 1)
                {
                    m_hasKeyCoverage = false;
                    break;
                }
            }
        }
        else
        {
            m_hasKeyCoverage = false;
            m_hasRangeOperators = true;
        }
    }

    //
    // Method: validateKeyCoverage
    // Used to throw a KeyIncomplete error if all the key fields are
    // not specified.
    //
    private void validateKeyCoverage()
      throws KeyIncompleteError
    {
        if (!m_hasKeyCoverage)
        {
            StringBuilder missing = new StringBuilder();

            for (FieldDescriptor fd : m_descriptor.m_fields)
            {
                boolean found = false;
                for (KeyFieldEntry fe : m_entries)
                {
                    if (fd.m_name.equals(fe.m_name))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    missing.append(", missing field '");
                    missing.append(fd.m_name);
                    missing.append("'");
                }
            }
            throw new KeyIncompleteError("Not all required fields are present" +
                                         missing);
        }
    }

    //
    // Method: validateOrderedKey
    // Ordered key queries must use the first field of the ordered key as
    // the first entry, and that entry may not use the != operator.
    //
    private void validateOrderedKey()
      throws KeyMalformedQueryError
    {
        assert(!m_hasKeyCoverage);

        int numKeys = 0;
        String firstField = m_descriptor.m_fields.get(0).m_name;
        for (KeyFieldEntry fe : m_entries)
        {
            // Only the first entry is held to the first field. Later entries may name any key
            // field in any order, and they become filters when they cannot extend the key.
            if (!(fe.m_name.equals(firstField)))
            {
                if (numKeys == 0)
                {
                    throw new KeyMalformedQueryError("Range queries must use the '" +
                                                     firstField + "' field as the " +
                                                     "first entry");
                }
            }

            if (fe.m_op == KeyComparisonOperator.NEQ)
            {
                if (numKeys == 0)
                {
                    throw new KeyMalformedQueryError("Illegal operator != in range query");
                }
            }

            // Only the first entry is checked for !=.
            ++numKeys;
        }
    }

    private void validateMinMaxQuery(CompiledQuery query)
        throws KeyMalformedQueryError
    {
        // Validate that the only operators used are == and <=,>=
        if (m_entries != null)
        {
            for (KeyFieldEntry fe : m_entries)
            {
                // >, < and != are rejected here, even where they could form a range on the first
                // field.
                if (fe.m_op != KeyComparisonOperator.EQ &&
                    fe.m_op != KeyComparisonOperator.GTE &&
                    fe.m_op != KeyComparisonOperator.LTE)
                {
                    throw new KeyMalformedQueryError("Illegal operator" +
                                                     getComparisonOp(fe.m_op) +
                                                     "used in query \"" +
                                                     this + "\"");
                }
            }
        }

        // Validate there aren't any filters.
        if (query.m_filters != null)
        {
            // Filters are checked on the recompiled query, so only entries that could not fold
            // into the key fail here.
            throw new KeyMalformedQueryError("filter present on query \"" +
                                             this + "\"");
        }
    }

    private void validateExecution()
      throws KeyIncompleteError
    {
        if (m_query == null)
        {
            throw new KeyIncompleteError("No query has been defined");
        }

        // m_query can be set while m_entries is null after getMinimumResult or getMaximumResult
        // runs on an undefined query.
        if (m_entries == null)
        {
            throw new KeyIncompleteError("No fields have been defined");
        }

        assert(m_hasKeyCoverage || m_descriptor.m_ordered);
    }

    //
    // Method:  validateOrdered
    // Used to verify we are dealing with an ordered key.
    //
    // For APIs that are only supported on ordered keys, throw a
    // KeyIllegalKeyTypeError if the key is not ordered.
    //
    private void validateOrdered()
      throws KeyIllegalKeyTypeError
    {
        if (!m_descriptor.m_ordered)
        {
            throw new KeyIllegalKeyTypeError("Key is not ordered");
        }
    }

    //
    // Method(s): compileXXX
    // Generate a KeyInfo for the overall query and create range and
    // filter KeyInfo if applicable.
    //
    private CompiledQuery compileSimpleQuery()
    {
        assert(m_hasKeyCoverage) : this;

        CompiledQuery query = new CompiledQuery();
        KeyInfo keyInfo = new KeyInfo();
        // Key data is written in key field order, not entry order. Entries b == 2, a == 1 over
        // fields (a, b) give the data for 1, then for 2.
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            for (KeyFieldEntry fe : m_entries)
            {
                if (fd.m_name.equals(fe.m_name))
                {
                    keyInfo.addKeyData(fe.m_value);
                    // Coverage guarantees exactly one matching entry per field.
                    break;
                }
            }
        }

        keyInfo.m_keyDepth = m_descriptor.m_fields.size();
        query.addKeyInfo(keyInfo);
        return query;
    }

    //
    // Enum CompileFilter
    // Determine whether >= and <= entries may be part of the leading
    // key when a query with range criteria is compiled.
    //
    enum CompileFilter
    {
        FILTER_LTEGTE,
        FILTER_NONE
    }

    /**
     * Preconditions: the key is ordered, and there is at least one entry. The first entry must
     * name the first key field and must not use !=. validateFields and validateOrderedKey
     * establish these before compilation.
     */
    private CompiledQuery compileOrderedQuery(CompileFilter filter)
    {
        assert(m_descriptor.m_ordered);
        CompiledQuery query = new CompiledQuery();

        // Walk the field entries and break them into the following elements:
        // 1) A leading key, and an optional second range bound on the first field.
        // 2) All remaining entries are put into filters to be applied once the
        //    objects are found.
        //
        String firstField = m_descriptor.m_fields.get(0).m_name;

        // At least one entry is guaranteed, and it uses the first field.
        Iterator<KeyFieldEntry> iter = m_entries.iterator();
        assert(iter.hasNext());
        KeyFieldEntry fe = iter.next();
        assert(firstField.equals(fe.m_name));

        // Validate that the key is not !=
        assert(fe.m_op != KeyComparisonOperator.NEQ);

        // Save the range reference operator.
        KeyComparisonOperator firstOp = fe.m_op;

        // Build up a composite key that represents as much of the query that makes sense.
        // Start with as many == in a row as possible.
        KeyInfo keyInfo = new KeyInfo(mapComparisonOp(fe.m_op));
        // An == first entry pulls in as many following entries as line up with the key fields. Any
        // other operator makes the first entry alone the key, with that operator.
        if (fe.m_op == KeyComparisonOperator.EQ)
        {
            createEqualsKey(keyInfo, filter);

            assert(keyInfo.m_keyDepth > 0);
            // The first entry was already read above. Advancing m_keyDepth times leaves fe on the
            // first entry that is not in the key, or null when none remain. With fields (a, b, c)
            // and entries a == 1, b == 2, c > 5, the depth is 2 and fe ends on c > 5.
            for (int keyDepth = keyInfo.m_keyDepth; keyDepth > 0; --keyDepth)
            {
                fe = iter.hasNext() ? iter.next() : null;
            }
        }
        else
        {
            keyInfo.addKeyData(fe.m_value);
            fe = iter.hasNext() ? iter.next() : null;
        }
        // An all-== leading key is still added as a range. So m_hasRange is true for every ordered
        // query, KeyIterator takes a range path for it, and addFilter's assertion holds.
        query.addRange(keyInfo);

        // If the next element is on the first field and closes the range
        // opened by the first operator, add it as the second range bound.
        if (fe != null && firstField.equals(fe.m_name))
        {
            // Only a pair of opposite bounds on the first field becomes the second bound, e.g. a
            // >= 1 then a < 10. Pairs such as a == 1 then a < 10, or a >= 1 then a > 3, leave the
            // second entry as a filter.
            if (isRange(firstOp, fe.m_op))
            {
                keyInfo = new KeyInfo(mapComparisonOp(fe.m_op));
                keyInfo.addKeyData(fe.m_value);
                query.addRange(keyInfo);
                fe = iter.hasNext() ? iter.next() : null;
            }
        }

        // Every entry after the range bounds becomes a filter, whatever its field or operator.
        // This includes further entries on the first field.
        for ( ; fe != null; fe = iter.hasNext() ? iter.next() : null)
        {
            query.addFilter(createFilterKey(fe));
        }

        return query;
    }

    //
    // private compileQuery.
    //  Compile a simple query if all key fields are covered, otherwise
    //  an ordered query.
    //
    private CompiledQuery compileQuery()
    {
        if (m_hasKeyCoverage)
        {
            return compileSimpleQuery();
        }
        else
        {
            return compileOrderedQuery(CompileFilter.FILTER_LTEGTE);
        }
    }

    // createEqualsKey
    //
    // Generate a partial composite key from the leading entries that match the
    // key fields in order. With FILTER_LTEGTE only == entries are used; with
    // FILTER_NONE a >= or <= entry ends the key and sets its operator.
    //
    private void createEqualsKey(KeyInfo keyInfo,
                                 CompileFilter filter)
    {
        Iterator<FieldDescriptor> fdIter = m_descriptor.m_fields.iterator();
        Iterator<KeyFieldEntry> feIter = m_entries.iterator();

        ArrayList<KeyFieldEntry> entries = new ArrayList<KeyFieldEntry>();

        // Starts from the operator the KeyInfo was created with. That is == here, since this
        // method runs only when the first entry uses ==.
        int lastOp = keyInfo.m_rop;

        // Entries are paired with key fields by position, and the key stops at the first entry
        // whose name differs from the field at that position. With fields (a, b, c), the entries a
        // == 1, c == 3 stop after a, even though c is a key field.
        while (feIter.hasNext() && fdIter.hasNext())
        {
            FieldDescriptor fd = fdIter.next();
            KeyFieldEntry   fe = feIter.next();

            // With FILTER_LTEGTE only == extends the key, and a >= or <= entry is left for the
            // filters.
            if (filter == CompileFilter.FILTER_LTEGTE)
            {
                if (!fd.m_name.equals(fe.m_name) ||
                    fe.m_op != KeyComparisonOperator.EQ)
                {
                    break;
                }
                else
                {
                    entries.add(fe);
                }
            }
            else
            {
                // With FILTER_NONE, a >= or <= entry ends the key and its operator becomes the
                // key's operator. So a == 1, b >= 5 gives a depth-2 key holding 1 and 5 with >=.
                assert(filter == CompileFilter.FILTER_NONE);

                if (!fd.m_name.equals(fe.m_name) ||
                    (fe.m_op != KeyComparisonOperator.EQ &&
                     fe.m_op != KeyComparisonOperator.GTE &&
                     fe.m_op != KeyComparisonOperator.LTE))
                {
                    break;
                }
                else
                {
                    entries.add(fe);
                    lastOp = mapComparisonOp(fe.m_op);
                    if (fe.m_op == KeyComparisonOperator.GTE ||
                        fe.m_op == KeyComparisonOperator.LTE)
                    {
                        // Keep the last range operator and stop here.
                        break;
                    }
                }
            }
        }

        keyInfo.m_rop = lastOp;
        keyInfo.m_keyDepth = 0;
        for (KeyFieldEntry fe : entries)
        {
            keyInfo.addKeyData(fe.m_value);
            ++keyInfo.m_keyDepth;
        }

        // The depth is at least 1, because the first entry is on the first field and uses ==.
        assert(keyInfo.m_keyDepth > 0);
    }

    // isRange
    //
    // Used to determine whether a pair of range operators results in a valid range or whether
    // the second operator is treated as a filter.
    //
    private boolean isRange(KeyComparisonOperator rop1,
                            KeyComparisonOperator rop2)
    {
        // A pair counts as a range only when one operator is a lower bound and the other an upper
        // bound, in either order.
        if ((rop1 == KeyComparisonOperator.GTE || rop1 == KeyComparisonOperator.GT) &&
            (rop2 == KeyComparisonOperator.LTE || rop2 == KeyComparisonOperator.LT))
        {
            return (true);
        }

        if ((rop2 == KeyComparisonOperator.GTE || rop2 == KeyComparisonOperator.GT) &&
            (rop1 == KeyComparisonOperator.LTE || rop1 == KeyComparisonOperator.LT))
        {
            return (true);
        }

        return (false);
    }

    private KeyInfo createFilterKey(KeyFieldEntry fe)
    {
        int keyDepth = 0;
        int pos = 0;

        // Find the offset and depth of the field within the key.
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            if (fd.m_name.equals(fe.m_name))
            {
                break;
            }

            // pos adds up the byte sizes of the key fields before the filtered one, and keyDepth
            // counts them. With fields (int a, long b, String c), a filter on c gives pos = 4 + 8
            // = 12 and keyDepth = 2. The field is always found, because validateField rejected
            // names outside the key.
            pos += getKeyOffset(fd.getTypeCode());
            ++keyDepth;
        }

        // The filter uses the inverted operator from getFilterOp, not the entry's own operator.
        KeyComparisonOperator filterOp = getFilterOp(fe.m_op);
        KeyInfo keyInfo = new KeyInfo(mapComparisonOp(filterOp));
        // Pad with pos zero bytes so the value sits at its own byte offset inside the composite
        // key. In the example above, 12 zero bytes come before the value of c.
        for ( ; pos > 0; --pos)
        {
            keyInfo.addKeyData((byte)0);
        }
        keyInfo.addKeyData(fe.m_value);
        keyInfo.m_keyDepth = keyDepth;

        return keyInfo;
    }

    /**
     * Each operator maps to its complement: >= to <, > to <=, <= to >, < to >=, != to == and == to
     * !=. A filter for "b >= 5" is therefore built with the < code.
     */
    private KeyComparisonOperator getFilterOp(KeyComparisonOperator op)
    {
        KeyComparisonOperator filterOp;
        if (op == KeyComparisonOperator.GTE)
        {
            filterOp = KeyComparisonOperator.LT;
        }
        else if (op == KeyComparisonOperator.GT)
        {
            filterOp = KeyComparisonOperator.LTE;
        }
        else if (op == KeyComparisonOperator.LTE)
        {
            filterOp = KeyComparisonOperator.GT;
        }
        else if (op == KeyComparisonOperator.LT)
        {
            filterOp = KeyComparisonOperator.GTE;
        }
        else if (op == KeyComparisonOperator.NEQ)
        {
            filterOp = KeyComparisonOperator.EQ;
        }
        else
        {
            assert(op == KeyComparisonOperator.EQ);
            filterOp = KeyComparisonOperator.NEQ;
        }
        return filterOp;
    }

    //
    // Method(s): mapXXX
    // Methods used to map public types to internal type values used in JNI
    //
    private int mapOrderBy(KeyOrderedBy orderBy)
    {
        return orderBy == KeyOrderedBy.ASCENDING ? SWRBTreeAscending : SWRBTreeDescending;
    }

    static int mapObjectLock(LockMode objectLock)
    {
        // A null lock mode throws NullPointerException from the enum switch. Any mode other than
        // NOLOCK and READLOCK is handled as WRITELOCK.
        switch (objectLock)
        {
          case NOLOCK:
            return (KeyOptNoLock);
          case READLOCK:
            return (KeyOptReadLock);
          default:
            assert(objectLock == LockMode.WRITELOCK);
            return(KeyOptWriteLock);
        }
    }

    private int mapComparisonOp(KeyComparisonOperator op)
    {
        switch (op)
        {
          case EQ:
            return ObjSrv_EQ;
          case NEQ:
            return ObjSrv_NEQ;
          case GTE:
            return ObjSrv_GTE;
          case GT:
            return ObjSrv_GT;
          case LTE:
            return ObjSrv_LTE;
          case LT:
            return ObjSrv_LT;
          default:
            assert(op == KeyComparisonOperator.EQ);
            return ObjSrv_EQ;
        }
    }

    //
    // private getTCString
    // Return the Java type name for a type code, for diagnostics.
    //
    private static String getTCString(int tc)
    {
        String ret = "<unknown>";

        // Signed and unsigned codes share one Java name, and codes not listed, enums among them,
        // show as "<unknown>".
        switch (tc)
        {
          case tkShort:
          case tkUShort:
            ret = "short";
            break;

          case tkLong:
          case tkULong:
            ret = "int";
            break;

          case tkLongLong:
          case tkULongLong:
            ret = "long";
            break;

          case tkFloat:
            ret = "float";
            break;

          case tkDouble:
            ret = "double";
            break;

          case tkString:
            ret = "String";
            break;

          case tkBoolean:
            ret = "boolean";
            break;

          case tkChar:
          case tkOctet:       // byte
          case tkByte:        // Java only
            ret = "byte";
            break;

          case tkWChar:
            ret = "char";
            break;

          case tkObjectReference:
            ret = "Object";
            break;

          case tkSequence:
            ret = "Array";
            break;

          case tkDate:
            ret = "java.util.Date";
            break;

          case tkBinary:
            ret = "byte []";
            break;
        }

        return ret;
    }

    //
    // Method:  getComparisonOp
    // For the ordered key value comparison op, return a string for diagnostics.
    //
    private static String getComparisonOp(KeyComparisonOperator op)
    {
        String ret = null;

        switch (op)
        {
          case EQ:
            ret = " == ";
            break;
          case NEQ:
            ret = " != ";
            break;
          case GTE:
            ret = " >= ";
            break;
          case GT:
            ret = " > ";
            break;
          case LTE:
            ret = " <= ";
            break;
          case LT:
            ret = " < ";
            break;
        }

        return (ret);
    }

    //
    // Method: getTypeCode
    // Return the type for an object. This is used to perform simple validation of
    // types passed into the query.
    //
    private static int getTypeCode(Object obj)
    {
        // Null is typed as String. validateValue then rejects it with KeyNullValueError on any
        // field that is not a String.
        if (obj == null)
        {
            // Allow a NULL assuming it is for a String.
            return tkString;
        }

        int typeCode = tkInvalid;

        // Integer maps to tkLong and Long to tkLongLong, which getTCString names int and long.
        if (obj instanceof Integer)
        {
            typeCode = tkLong;
        }
        else if (obj instanceof Long)
        {
            typeCode = tkLongLong;
        }
        else if (obj instanceof String)
        {
            typeCode = tkString;
        }
        else if (obj instanceof Short)
        {
            typeCode = tkShort;
        }
        else if (obj instanceof Character)
        {
            typeCode = tkWChar;
        }
        else if (obj instanceof Float)
        {
            typeCode = tkFloat;
        }
        else if (obj instanceof Double)
        {
            typeCode = tkDouble;
        }
        else if (obj instanceof Enum)
        {
            typeCode = tkEnum;
        }
        else if (obj instanceof Date)
        {
            typeCode = tkDate;
        }
        else if (obj instanceof Boolean)
        {
            typeCode = tkBoolean;
        }
        else if (obj instanceof Byte)
        {
            typeCode = tkByte;
        }
        else if (obj instanceof byte[])
        {
            typeCode = tkBinary;
        }
        else
        {
            Class<?> cls = obj.getClass();
            if (cls.isArray())
            {
                typeCode = tkSequence;
            }
            else
            {
                // Any other non-array object is typed as an object reference.
                typeCode = tkObjectReference;
            }
        }

        assert(typeCode != tkInvalid);

        return typeCode;
    }

    private static int getKeyOffset(int tc)
    {
        int size = 0;

        // These are byte sizes of fields inside the composite key, used only to pad in front of a
        // filter value. A String field takes 8 and an object reference 24. Unlisted types give 0,
        // which the assertion rejects when assertions are enabled.
        switch (tc)
        {
          case tkBoolean:
          case tkChar:
          case tkOctet:
          case tkByte:        // Java only
            size = 1;
            break;

          case tkShort:
          case tkUShort:
            size = 2;
            break;

          case tkLong:
          case tkULong:
          case tkEnum:
          case tkWChar:
          case tkFloat:
            size = 4;
            break;

          case tkLongLong:
          case tkULongLong:
          case tkDouble:
          case tkDate:              // Java only
            size = 8;
            break;

          case tkObjectReference:
            size = TypeDescriptor.ReferenceSize;
            break;

          case tkString:
            size = 8;
            break;
        }
        assert(size != 0);

        return size;
    }

    private DistributedQuery getDistributedQuery()
    {
        return ManagedObject.getDistributedQuery();
    }

    //
    // Method: attachObject
    // Look up the object matching the key data. For a distributed query
    // scope, the object is first loaded from the remote nodes if it is
    // not found locally.
    //
    private T attachObject(LockMode objectLock)
    {
        T obj = _attachObject(m_klass,
                              m_descriptor.m_objDomainId,
                              m_descriptor.m_objTypeId,
                              m_descriptor.m_keyDomainId,
                              m_descriptor.m_keyTypeId,
                              m_query.m_keyInfo1.array(),
                              mapObjectLock(objectLock));
        // The other nodes are asked only after a local miss. The second _attachObject then picks
        // up any object that findObject brought in.
        if (obj == null && m_queryScope != null && getDistributedQuery() != null)
        {
            getDistributedQuery().findObject(m_queryScope,
                                             m_descriptor.m_objDomainId,
                                             m_descriptor.m_objTypeId,
                                             m_descriptor.m_keyDomainId,
                                             m_descriptor.m_keyTypeId,
                                             m_query.m_keyInfo1.array(),
                                             mapObjectLock(objectLock));
            obj = _attachObject(m_klass,
                                m_descriptor.m_objDomainId,
                                m_descriptor.m_objTypeId,
                                m_descriptor.m_keyDomainId,
                                m_descriptor.m_keyTypeId,
                                m_query.m_keyInfo1.array(),
                                mapObjectLock(objectLock));
        }

        return(obj);
    }

    private T attachMinimum(CompiledQuery query,
                            LockMode objectLock)
    {
        // For a non-local scope the other nodes are always queried first, so the local native
        // lookup sees their objects.
        if (m_queryScope != null && getDistributedQuery() != null)
        {
            getDistributedQuery().findMinimum(m_queryScope,
                                              m_descriptor.m_objDomainId,
                                              m_descriptor.m_objTypeId,
                                              m_descriptor.m_keyDomainId,
                                              m_descriptor.m_keyTypeId,
                                              query.m_keyInfo1.m_keyDepth,
                                              query.m_keyInfo1.m_rop,
                                              query.m_keyInfo1.array(),
                                              mapObjectLock(objectLock));
        }

        return(_attachMinimum(m_descriptor.m_objDomainId,
                              m_descriptor.m_objTypeId,
                              m_descriptor.m_keyDomainId,
                              m_descriptor.m_keyTypeId,
                              query.m_keyInfo1.m_keyDepth,
                              query.m_keyInfo1.m_rop,
                              query.m_keyInfo1.array(),
                              mapObjectLock(objectLock)));

    }


    private T attachMaximum(CompiledQuery query,
                            LockMode objectLock)
    {
        if (m_queryScope != null && getDistributedQuery() != null)
        {
            getDistributedQuery().findMaximum(m_queryScope,
                                              m_descriptor.m_objDomainId,
                                              m_descriptor.m_objTypeId,
                                              m_descriptor.m_keyDomainId,
                                              m_descriptor.m_keyTypeId,
                                              query.m_keyInfo1.m_keyDepth,
                                              query.m_keyInfo1.m_rop,
                                              query.m_keyInfo1.array(),
                                              mapObjectLock(objectLock));
        }

        return(_attachMaximum(m_descriptor.m_objDomainId,
                              m_descriptor.m_objTypeId,
                              m_descriptor.m_keyDomainId,
                              m_descriptor.m_keyTypeId,
                              query.m_keyInfo1.m_keyDepth,
                              query.m_keyInfo1.m_rop,
                              query.m_keyInfo1.array(),
                              mapObjectLock(objectLock)));

    }



    //
    // Method: createObject
    // Create an object corresponding to a key object id
    // and key data.
    //
    private T createObject(ArrayList<CreateBuffer> createValues)
    {
        Object[] cvArray = createValues == null ? null : createValues.toArray();

        return _createObject(m_descriptor.m_objDomainId,
                             m_descriptor.m_objTypeId,
                             m_descriptor.m_keyDomainId,
                             m_descriptor.m_keyTypeId,
                             m_query.m_keyInfo1.array(),
                             cvArray);
    }

    //
    // JNI Interfaces
    //
    private native boolean _getKeyDescriptor(KeyDescriptor descriptor);

    private native T _attachObject(final Class<?> klass,
                                   int objDomainId,
                                   int objTypeId,
                                   int keyDomainId,
                                   int keyTypeId,
                                   byte[] keyData,
                                   int objLock);

    private native T _attachMinimum(int objDomainId,
                                   int objTypeId,
                                   int keyDomainId,
                                   int keyTypeId,
                                   int keyDepth,
                                   int rop,
                                   byte[] keyData,
                                   int objLock);


    private native T _attachMaximum(int objDomainId,
                                    int objTypeId,
                                    int keyDomainId,
                                    int keyTypeId,
                                    int keyDepth,
                                    int rop,
                                    byte[] keyData,
                                    int objLock);

    private native T _createObject(int objDomainId,
                                   int objTypeId,
                                   int keyDomainId,
                                   int keyTypeId,
                                   byte[] keyData,
                                   Object[] createValues);
}
