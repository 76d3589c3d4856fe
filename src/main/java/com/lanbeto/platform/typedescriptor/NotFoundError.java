/*
 * Unchecked Error thrown when a field cannot be found in a type or any of its parents.
 */
package com.lanbeto.platform.typedescriptor;

public class  NotFoundError extends Error
{
    public NotFoundError(String what) {
        super(what);
    }

    public static final long serialVersionUID = 1L;
}
