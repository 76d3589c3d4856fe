package com.lanbeto.platform;

/**
 * Lock to take on each returned object: none, read, or write.
 */
public enum LockMode
{
    NOLOCK, READLOCK, WRITELOCK
}
