/*
 * Sort direction values: ascending or descending.
 */
package com.lanbeto.platform;

public enum KeyOrderedBy
{
    ASCENDING,
    DESCENDING
}
