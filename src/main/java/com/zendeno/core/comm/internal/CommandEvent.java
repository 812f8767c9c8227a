package com.zendeno.core.comm.internal;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.event.CommListener;

/**
 * A queued command. The id is the event id that goes on the wire with it.
 */
final class CommandEvent
{
    final CommandType commandType;
    final CustomSerializable parameters;
    /**
     * Gets this command's events, and broadcast events as well.
     */
    final CommListener listener;
    final int id;

    CommandEvent(CommandType commandType, CustomSerializable parameters, CommListener listener, int id)
    {
        this.commandType = commandType;
        this.parameters = parameters;
        this.listener = listener;
        this.id = id;
    }
}
