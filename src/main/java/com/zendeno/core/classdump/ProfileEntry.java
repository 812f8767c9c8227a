package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

/**
 * Statistics of one method. Layout: id method id, long total time, int invocation count. An
 * entry with method id 0 is not valid.
 */
public class ProfileEntry implements CustomSerializable {
    private long methodId;
    private long time;
    private int count;

    public ProfileEntry() {
    }

    public long getMethodId() {
        return methodId;
    }

    public long getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public boolean isValid() {
        // Method id 0 marks an entry without a method.
        return methodId != 0;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        // The method id uses the stream's id size; time and count are fixed width.
        methodId = in.readId();
        time = in.readLong();
        count = in.readInt();
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        // Instances are only read; writing throws.
        throw new UnsupportedOperationException();
    }
}
