/*
 * Decodes the agent's state id; fromId accepts only 0 and 1 and throws AssertionError for any
 * other id, so a new agent state needs a constant here.
 */
package com.zendeno.core.comm;

/**
 * The agent's state as reported in its GET_STATE answer.
 */
public enum ConnectionState
{
    UNINITIALIZED(0),
    INITIALIZED(1),
    ;

    private int id;

    public static ConnectionState fromId(int id)
    {
        for (ConnectionState current : ConnectionState.values())
        {
            if (current.id == id) return current;
        }
        throw new AssertionError("no connection state with id " + id + " found");
    }

    private ConnectionState(int id)
    {
        this.id = id;
    }
}
