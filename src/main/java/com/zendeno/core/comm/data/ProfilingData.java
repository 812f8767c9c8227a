package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.comm.CommandType;

import java.io.IOException;

/**
 * Base of every reply the agent sends for a command. Each reply starts with the common header
 * {@code long timeStamp, int eventId}; subclasses call {@code super.readCustom} first and read their own
 * fields after it. The flags tell which side blocks follow the reply on the wire: the method registry
 * (streamed), the class tree (replayable) and the thread descriptions (persistent).
 */
public abstract class ProfilingData implements CustomSerializable
{
    /**
     * Not on the wire; set locally.
     */
    private CommandType commandType;
    private int eventId;
    private long timeStamp;

    public CommandType getCommandType()
    {
        return commandType;
    }

    public void setCommandType(CommandType commandType)
    {
        this.commandType = commandType;
    }

    public int getEventId()
    {
        return eventId;
    }

    public void setEventId(int eventId)
    {
        this.eventId = eventId;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    /**
     * Subclasses call this first; their own fields follow the header.
     */
    public void readCustom(CustomDataInput in, int version) throws IOException
    {
        // Header order is timeStamp, then eventId; writeCustom keeps the same order so the two
        // stay symmetric.
        timeStamp = in.readLong();
        eventId = in.readInt();
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException
    {
        out.writeLong(timeStamp);
        out.writeInt(eventId);
    }

    /**
     * True if the thread descriptions follow this reply.
     */
    public boolean isPersistent()
    {
        // False here; subclasses override this to say the side block follows.
        return false;
    }

    /**
     * True if the method registry follows this reply.
     */
    public boolean isStreamed()
    {
        return false;
    }

    /**
     * True if the class tree follows this reply.
     */
    public boolean isReplayable()
    {
        return false;
    }
}
