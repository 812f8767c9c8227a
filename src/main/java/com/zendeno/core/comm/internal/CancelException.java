package com.zendeno.core.comm.internal;

/**
 * Thrown by <code>checkCancelled()</code> when the user cancelled the running command.
 */
public class CancelException extends RuntimeException
{
    /**
     * Unchecked, so it passes through code that declares no exceptions.
     */
    public CancelException()
    {
    }
}
