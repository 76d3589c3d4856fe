package com.lanbeto.platform;

/**
 * Called when a managed object is updated.
 * When an object is updated, uponUpdate() will be called.
 */
@Deprecated
public interface UpdateTrigger {
    /**
     * Called when a managed object is updated
     */
    void uponUpdate();
}
