/*
 * Holds one sample time and its named long values, and moves both between the object and the wire
 * form.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Telemetry values from the secondary socket (code 1): the sample time, an int count, then each
 * value as its name (UTF) and a long.
 */
public class TelemetrySecondaryData implements CustomSerializable {

    private long timeStamp;
    /**
     * Insertion order is kept, so writeCustom emits values in the order they were read or put; a
     * repeated name keeps its first position but takes the later value, leaving fewer entries than
     * the count read.
     */
    private final Map<String, Long> values = new LinkedHashMap<>();

    public TelemetrySecondaryData() {
    }

    /**
     * Copies the given entries, so later changes to the caller's map do not reach this object.
     */
    public TelemetrySecondaryData(long timeStamp, Map<String, Long> values) {
        this.timeStamp = timeStamp;
        this.values.putAll(values);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Map<String, Long> getValues() {
        return values;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException {
        timeStamp = in.readLong();
        int count = in.readInt();
        values.clear();
        for (int i = 0; i < count; i++) {
            // The name is read before its value because arguments are evaluated left to right.
            values.put(in.readUTF(), in.readLong());
        }
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException {
        out.writeLong(timeStamp);
        out.writeInt(values.size());
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeLong(entry.getValue());
        }
    }
}
