package com.lanbeto.platform;

import java.io.Serializable;

/**
 * An instance of this class is used to represent an emulated
 * serializable object id before it is converted to a ManagedObject.
 */
class ManagedObjectReference
implements Serializable {
    /**
     * Constructor for creating an ManagedObjectReference object.
     *
     * @param ref The object reference that this class blindly wraps.
     */
    ManagedObjectReference(final byte[] ref) {
        // The array is stored, not copied, so later changes to it by the caller show through.
        m_ref = ref;
    }

    /**
     * To allow object to be serializable/deserializable.
     */
    public static final long serialVersionUID = 1L;

    /**
     * Data member used to hold the wrapped object reference.
     */
    byte[] m_ref;
}
