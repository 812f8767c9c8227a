package com.zendeno.core.comm.internal;

import java.io.IOException;

/**
 * Ends the command loop once the session with the agent is over.
 */
public class DisconnectException extends IOException
{
    /**
     * An IOException, so it leaves by the same paths as stream failures.
     */
    public DisconnectException()
    {
    }
}
