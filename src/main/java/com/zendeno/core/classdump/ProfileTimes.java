/*
 * Holds a start id, an end id and a signed duration. They are read either from the agent's
 * CustomDataInput or from persisted data whose ids are mapped through an IdTranslator. writeFields
 * emits the three values in the order readFieldsWith reads them.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.heap.IdTranslator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProfileTimes implements CustomSerializable {
    private long startId;
    private long endId;
    /**
     * The sign stays in the stored value; isNegative reports it and getDuration gives the
     * magnitude, e.g. -250 gives true and 250.
     */
    private long signedDuration;

    public void readCustom(CustomDataInput in, int version) throws IOException {
        this.startId = in.readId();
        this.endId = in.readId();
        this.signedDuration = in.readLong();
    }

    public long getStartId() {
        return this.startId;
    }

    public long getEndId() {
        return this.endId;
    }

    public boolean isNegative() {
        return this.signedDuration < 0L;
    }

    public long getDuration() {
        return this.signedDuration < 0L ? -this.signedDuration : this.signedDuration;
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFieldsWith(DataInput in, IdTranslator idTranslator, int id) throws IOException {
        // A null input leaves all three fields unchanged.
        if (in == null) {
            return;
        }

        this.startId = idTranslator.toInternalId(in.readLong());
        this.endId = idTranslator.toInternalId(in.readLong());
        this.signedDuration = in.readLong();
    }

    public void writeFields(DataOutput out) throws IOException {
        out.writeLong(this.startId);
        out.writeLong(this.endId);
        out.writeLong(this.signedDuration);
    }
}
