package com.lanbeto.platform;

/**
 * Each query names the type by domain id and type id. Key values are passed packed in byte arrays,
 * together with offset and length pairs and counts. Every method returns void, so results are
 * delivered by the implementation rather than returned.
 */
public interface DistributedQuery {

    /**
     * Find a single object that satisfies the key value.
     *
     * @param scope scope within which to perform query
     * @param domainId Id of the domain
     * @param typeId Id of the type
     * @param keyOffset Key offset
     * @param keyLength Key length
     * @param keyData Buffer containing the key value
     * @param keyCount Number of keys in the buffer
     */
    void findObject(QueryScope scope, int domainId, int typeId, int keyOffset, int keyLength, byte[] keyData, int keyCount);

    /**
     * Find the instance with the minimum sort order of the specified ordered value.
     *
     * @param scope scope within which to perform query
     */
    void findMinimum(QueryScope scope, int domainId, int typeId, int keyOffset, int keyLength, int minOffset, int minLength, byte[] keyData, int keyCount);

    /**
     * Find the instance with the maximum sort order of the specified ordered value.
     *
     * @param scope scope within which to perform query
     */
    void findMaximum(QueryScope scope, int domainId, int typeId, int keyOffset, int keyLength, int maxOffset, int maxLength, byte[] keyData, int keyCount);

    /**
     * Find all of the objects that satisfy any of the specified key values.
     *
     * @param scope scope within which to perform query
     */
    void loadObjects(QueryScope scope, int domainId, int typeId, int keyOffset, int keyLength, byte[] keyData, int keyCount);

    /**
     * Find all of the objects in the specified range.
     *
     * @param scope scope within which to perform query
     */
    void loadRange1(
        QueryScope scope,
        int domainId,
        int typeId,
        int keyOffset,
        int keyLength,
        int lowOffset,
        int lowLength,
        int highOffset,
        int highLength,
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
        int keyOffset,
        int keyLength,
        int lowOffset,
        int lowLength,
        int highOffset,
        int highLength,
        byte[] lowData,
        int lowCount,
        int highCount,
        byte[] highData,
        KeyInfo[] keyInfo,
        int infoCount);

    /**
     * Return all of the objects for a specified type up to the instance count.
     *
     * @param scope scope within which to perform query
     */
    void loadObjectExtent(QueryScope scope, int domainId, int typeId, int instanceCount);

    /**
     * Validate that the nodes in the specified scope are active.
     *
     * @param scope scope within which to perform query
     */
    void validateNodesActive(QueryScope scope);
}
