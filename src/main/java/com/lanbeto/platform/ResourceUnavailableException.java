/*
 * Unchecked, so methods may throw it without declaring it; it carries only a message and no cause.
 */
package com.lanbeto.platform;

/**
 * Thrown when a resource that an operation needs, such as distributed
 * query processing, is not available on this node.
 */
public class ResourceUnavailableException extends java.lang.RuntimeException
{
    public static final long serialVersionUID = 1L;

    public ResourceUnavailableException(String message)
    {
        super(message);
    }
}
