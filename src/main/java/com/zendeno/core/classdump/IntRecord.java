package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

/**
 * A constant-pool reference of a class: an int value, then the referenced object id.
 */
public class IntRecord extends ObjectId {
    private int value;

    public IntRecord() {
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        // The int precedes the fields of ObjectId, and writeCustom keeps the same order, so both
        // sides must change together.
        value = in.readInt();
        super.readCustom(in, version);
    }

    @Override
    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        out.writeInt(value);
        super.writeCustom(out, version);
    }
}
