package com.zendeno.core.comm;

/**
 * Settings of a connection. Only the empty instance exists so far.
 */
public final class ConnectionSettings
{
    public static final ConnectionSettings NONE = new ConnectionSettings();

    /**
     * The private constructor makes NONE the only instance.
     */
    private ConnectionSettings()
    {
    }
}
