package com.lanbeto.platform;

/**
 * An {@code InOutParameter<T>} holds a value that is passed by reference.
 */
@Deprecated
public final class InOutParameter<T> extends Parameter<T> {
    /**
     * Constructs an InOutParameter without a value.
     */
    public InOutParameter(){}

    /**
     * Constructs an InOutParameter holding the given value.
     */
    public InOutParameter(T val) {
        // The value is held by the Parameter superclass.
        super(val);
    }

}
