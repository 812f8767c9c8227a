/*
 * Recording state of one probe. It is created either locally through the public constructor, with
 * a count, or from the stream through the package-private constructor that ProbeStatusResponse
 * uses. level starts at zero and changes only through setLevel.
 */
package com.zendeno.core.comm.data;

import java.io.DataInput;
import java.io.IOException;

public class ProbeRecording {

    private boolean recording, wasRecording, eventRecording, wasEventRecording;
    private int level;
    private int count;

    /**
     * Built from local values: the was flags stay false.
     */
    public ProbeRecording(boolean recording, boolean eventRecording, int count) {
        this.recording = recording;
        this.eventRecording = eventRecording;
        this.count = count;
    }

    /**
     * Reads four booleans in this fixed order. level and count are not on the wire and stay zero
     * until they are set.
     */
    ProbeRecording(final DataInput in) throws IOException {
        this.recording = in.readBoolean();
        this.wasRecording = in.readBoolean();
        this.eventRecording = in.readBoolean();
        this.wasEventRecording = in.readBoolean();
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean wasRecording() {
        return wasRecording;
    }

    public boolean isEventRecording() {
        return eventRecording;
    }

    public boolean wasEventRecording() {
        return wasEventRecording;
    }

    public int getLevel() {
        return level;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        // The text leaves out level and count.
        return "ProbeRecording{" +
            "recording=" + recording +
            ", wasRecording=" + wasRecording +
            ", eventRecording=" + eventRecording +
            ", wasEventRecording=" + wasEventRecording +
            '}';
    }

}
