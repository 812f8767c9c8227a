/*
 * Holds the description of one extra telemetry series decoded from the agent stream: its type, a
 * label and a maximum value. Instances are filled by readCustom and then read through the getters,
 * and SamplesResponse builds one for each series it announces.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.TelemetryType;

import java.io.IOException;

public class AdditionalTelemetryInfo implements CustomSerializable {

    private TelemetryType type;
    private String label;
    private long maxValue;

    public TelemetryType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public long getMaxValue() {
        return maxValue;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        // Wire order is an int type code, a UTF label, then a long maximum, and the code is mapped
        // through TelemetryType.fromCode.
        type = TelemetryType.fromCode(in.readInt());
        label = in.readUTF();
        maxValue = in.readLong();
    }

    @Override
    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        // Decoding only: any attempt to serialize an instance throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "AdditionalTelemetryInfo: " + type + ": " + label + ": maxvalue: " + maxValue;
    }

}
