/*
 * Marks Managed objects and exposes their reference bytes.
 */
package com.lanbeto.platform;

public interface ManagedMarker
{
    byte[] _getObjectReference();
}
