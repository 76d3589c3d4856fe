package com.lanbeto.platform;

/**
 * A KeyBuffer is used to transfer key data to the runtime.
 */
class KeyBuffer extends AnyBuffer {

    void addData(Object obj) {
        boolean wasPut = putObject(obj);
        // With assertions disabled, an unsupported value is silently not added.
        assert wasPut;
    }
}
