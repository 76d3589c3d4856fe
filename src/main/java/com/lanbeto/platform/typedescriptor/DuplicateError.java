/*
 * Unchecked Error thrown when a name is added twice to a descriptor's map.
 */
package com.lanbeto.platform.typedescriptor;

public class  DuplicateError extends Error
{
    public DuplicateError(String what) {
        super(what);
    }

    public static final long serialVersionUID = 1L;
}
