package com.lanbeto.platform;

/**
 * DeleteTrigger is implemented by a class that needs to be notified
 * when its instances are deleted.
 */
public interface DeleteTrigger {
    /**
     * Called when an object is deleted.
     */
    void uponDelete();
}
