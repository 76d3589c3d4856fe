package com.lanbeto.platform;

/**
 * Each query names the type by domain id and type id. Key values are passed packed in byte arrays,
 * together with the key's domain and type ids and the lock, order, key depth and operator codes
 * that KeyQuery passes to native code. Every method returns void, so results are
 * delivered by the implementation rather than returned.
 */
public interface DistributedQuery {

    /**
     * Find a single object that satisfies the key value.
     *
     * @param scope scope within which to perform query
     * @param domainId Id of the domain
     * @param typeId Id of the type
     * @param keyDomainId Id of the key's domain
     * @param keyTypeId Id of the key's type
     * @param keyData Buffer containing the key value
     * @param objLock Lock code for the object
     */
    void findObject(QueryScope scope, int domainId, int typeId, int keyDomainId, int keyTypeId, byte[] keyData, int objLock);

    /**
     * Find the instance with the minimum sort order of the specified ordered value.
     *
     * @param scope scope within which to perform query
     */
    void findMinimum(QueryScope scope, int domainId, int typeId, int keyDomainId, int keyTypeId, int keyDepth, int rop, byte[] keyData, int objLock);

    /**
     * Find the instance with the maximum sort order of the specified ordered value.
     *
     * @param scope scope within which to perform query
     */
    void findMaximum(QueryScope scope, int domainId, int typeId, int keyDomainId, int keyTypeId, int keyDepth, int rop, byte[] keyData, int objLock);

    /**
     * Find all of the objects that satisfy any of the specified key values.
     *
     * @param scope scope within which to perform query
     */
    void loadObjects(QueryScope scope, int domainId, int typeId, int keyDomainId, int keyTypeId, byte[] keyData, int objLock);

    /**
     * Find all of the objects in the specified range.
     *
     * @param scope scope within which to perform query
     */
    void loadRange1(
        QueryScope scope,
        int domainId,
        int typeId,
        int keyDomainId,
        int keyTypeId,
        int orderBy,
        int objLock,
        int keyDepth,
        int rop,
        byte[] keyData,
        KeyInfo[] keyInfos);

    /**
     * Find all of the objects in the specified range.
     *
     * @param scope scope within which to perform query
     */
    void loadRange2(
        QueryScope scope,
        int domainId,
        int typeId,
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
        KeyInfo[] keyInfo,
        int rangeQueryType);

    /**
     * Return all of the objects for a specified type.
     *
     * @param scope scope within which to perform query
     */
    void loadObjectExtent(QueryScope scope, int domainId, int typeId, int objLock);

    /**
     * Validate that the nodes in the specified scope are active.
     *
     * @param scope scope within which to perform query
     */
    void validateNodesActive(QueryScope scope);
}
