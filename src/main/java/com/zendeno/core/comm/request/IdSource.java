package com.zendeno.core.comm.request;

/**
 * Anything that is sent to the agent as an int id.
 */
public interface IdSource
{
    /**
     * The int that stands for this object on the agent side.
     */
    int getId();
}
