/*
 * Holds a time-stamped bookmark read from an agent stream. readCustom fills the time and then the
 * description, and the getters return them.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

/**
 * A time-stamped mark (bookmark) of a recording. Layout: long time, UTF description.
 */
public class Record implements CustomSerializable {
    private long time;
    private String description;

    public Record() {
    }

    public long getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The long time is read before the UTF description to match the layout. writeCustom throws, so
     * records are only read.
     */
    public void readCustom(CustomDataInput in, int version) throws IOException {
        time = in.readLong();
        description = in.readUTF();
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
