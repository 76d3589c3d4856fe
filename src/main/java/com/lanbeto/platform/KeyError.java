/*
 * Defines an unchecked Error for key failures, constructed with or without a message.
 */
package com.lanbeto.platform;

/**
 * Error raised for key-related failures.
 */
public class KeyError extends java.lang.Error {
    public static final long serialVersionUID = 1L;

    public KeyError() {
        super();
    }
    public KeyError(String message) {
        super(message);
    }
}
