package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

/**
 * A probe payload: its type, descriptor, count and times. Slot 0 of the data holds the start
 * time; slots 1 to 5 are times, of which 2 to 5 are the runnable, waiting, blocked and net I/O
 * times in microseconds.
 */
public class BasePayload {

    private static final int START_SLOT = 0;
    private static final int FIRST_TIME_SLOT = 1;

    protected int type;
    protected Descriptor descriptor;
    protected int count;
    /**
     * Six slots: 0 is the start time, 1 to 5 are times; the time operations below start at slot 1,
     * so the start is never scaled or summed.
     */
    protected long[] data = new long[6];
    private boolean deferred;

    public BasePayload() {
    }

    /**
     * Only the runnable time and the start are set; slots 1 and 3 to 5 stay 0. The int start is
     * widened to long.
     */
    public BasePayload(int type, Descriptor descriptor, long runnableMicros, int count, int start) {
        this.type = type;
        this.descriptor = descriptor;
        this.count = count;
        this.data[2] = runnableMicros;
        this.data[START_SLOT] = start;
    }

    public int getType() {
        return type;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The descriptor's text (its id while it has none), or an empty string without a descriptor.
     */
    public String getDescription() {
        return descriptor != null ? descriptor.toString() : "";
    }

    public int getCount() {
        return count;
    }

    public long getRunnableMicro() {
        return data[2];
    }

    public long getWaitingMicro() {
        return data[3];
    }

    public long getBlockedMicro() {
        return data[4];
    }

    public long getNetioMicro() {
        return data[5];
    }

    public long getTime(int slot) {
        return data[slot];
    }

    /**
     * Scales slots 1 to 5 and truncates toward zero, e.g. 1001 times 0.5 gives 500; the start time
     * is left alone.
     */
    public void multiplyTime(double factor) {
        for (int i = FIRST_TIME_SLOT; i < data.length; i++) {
            data[i] = (long) (data[i] * factor);
        }
    }

    /**
     * Each scaled product is truncated before it is added, so the sum can be lower than scaling a
     * combined total.
     */
    public void addTime(BasePayload payload, double factor) {
        for (int i = FIRST_TIME_SLOT; i < data.length; i++) {
            data[i] += (long) (payload.data[i] * factor);
        }
    }

    /**
     * No clamping: subtracting larger times leaves negative values.
     */
    public void subtractTime(BasePayload payload) {
        for (int i = FIRST_TIME_SLOT; i < data.length; i++) {
            data[i] -= payload.data[i];
        }
    }

    /**
     * Makes the start time relative to the VM start.
     */
    public void subtractVmStartTime(long offset) {
        data[START_SLOT] -= offset;
    }

    public void setDeferred() {
        this.deferred = true;
    }

    /**
     * Reads int type, int descriptor id (resolved through the provider; its text arrives
     * separately), int count, then the four long times of slots 2 to 5. One payload is read, so
     * the limit caps nothing here.
     */
    public void read(CustomDataInput in, DescriptorProvider provider, int limit) throws IOException {
        this.type = in.readInt();
        // Read order matters: type, then descriptor id, then count.
        this.descriptor = provider.getDescriptor(in.readInt());
        this.count = in.readInt();
        // Starts at slot 2: the start time and slot 1 are not on the wire and keep their current
        // values.
        for (int i = 2; i < data.length; i++) {
            data[i] = in.readLong();
        }
    }
}
