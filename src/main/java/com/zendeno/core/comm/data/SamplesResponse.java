/*
 * Decodes a block of telemetry samples into parallel int arrays, one per fixed series plus any
 * extra series, followed by a list of Records. Any additional telemetry descriptions are read
 * first and handed to the CommandListener. Then come the sample count, the extra series count,
 * each sample row and finally the records. getSessionThreads goes straight to the listener, and
 * responses are neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.Record;
import com.zendeno.core.comm.CommandListener;
import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SamplesResponse extends ProfilingData {

    private int[] timestamps, cpuValues, threadValues, gcValues, heapValues, classValues, objectValues, nativeValues, ioValues,
        lockValues, allocValues, exceptionValues, otherValues;
    private List extraSeries;
    private Record[] records;

    /**
     * Receives the additional telemetry descriptions during readCustom and answers
     * getSessionThreads.
     */
    private final CommandListener listener;

    public SamplesResponse(CommandListener listener) {
        this.listener = listener;
    }

    public int[] getTimestamps() {
        return timestamps;
    }

    public int[] getCpuValues() {
        return cpuValues;
    }

    public int[] getThreadValues() {
        return threadValues;
    }

    public int[] getGcValues() {
        return gcValues;
    }

    public int[] getHeapValues() {
        return heapValues;
    }

    public int[] getClassValues() {
        return classValues;
    }

    public int[] getObjectValues() {
        return objectValues;
    }

    public int[] getIoValues() {
        return ioValues;
    }

    public int[] getNativeValues() {
        return nativeValues;
    }

    public int[] getLockValues() {
        return lockValues;
    }

    public int[] getAllocValues() {
        return allocValues;
    }

    public int[] getExceptionValues() {
        return exceptionValues;
    }

    public int[] getOtherValues() {
        return otherValues;
    }

    public Record[] getRecords() {
        return records;
    }

    public List getExtraSeries() {
        return extraSeries;
    }

    public List getSessionThreads() {
        return listener.getSessionThreads();
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        int telemetryInfoSize = in.readInt();
        // The listener is told about additional telemetry only when at least one description
        // arrives, so a count of zero leaves its earlier state untouched.
        if (telemetryInfoSize > 0) {
            List telemetryInfos = new ArrayList(telemetryInfoSize);
            for (int i = 0; i < telemetryInfoSize; i++) {
                AdditionalTelemetryInfo additionalTelemetryInfo = new AdditionalTelemetryInfo();
                additionalTelemetryInfo.readCustom(in, version);
                telemetryInfos.add(additionalTelemetryInfo);
            }
            listener.setAdditionalTelemetry(telemetryInfos);
        }
        int samples = in.readInt();
        int extra = in.readInt();

        // Each extra series gets one array of sample length. With no extras, extraSeries stays
        // null and the per-row loop below reads nothing more.
        if (extra > 0) {
            extraSeries = new ArrayList(extra);
            for (int i = 0; i < extra; i++) {
                extraSeries.add(new int[samples]);
            }
        }

        // All thirteen fixed arrays share the index o, so element o of each one belongs to the
        // same sample.
        timestamps = new int[samples];
        cpuValues = new int[samples];
        threadValues = new int[samples];
        gcValues = new int[samples];
        heapValues = new int[samples];
        classValues = new int[samples];
        objectValues = new int[samples];
        nativeValues = new int[samples];
        ioValues = new int[samples];
        lockValues = new int[samples];
        allocValues = new int[samples];
        exceptionValues = new int[samples];
        otherValues = new int[samples];
        for (int o = 0; o < samples; o++) {
            // Each row is one long timestamp, twelve ints in this order, then one int per extra
            // series. The timestamp is divided by 10000 and cast to int, so 1234567890 becomes
            // 123456.
            timestamps[o] = (int)(in.readLong() / 10000);
            cpuValues[o] = in.readInt();
            threadValues[o] = in.readInt();
            gcValues[o] = in.readInt();
            heapValues[o] = in.readInt();
            classValues[o] = in.readInt();
            objectValues[o] = in.readInt();
            nativeValues[o] = in.readInt();
            ioValues[o] = in.readInt();
            lockValues[o] = in.readInt();
            allocValues[o] = in.readInt();
            exceptionValues[o] = in.readInt();
            otherValues[o] = in.readInt();

            // Fills column o of each extra series array, in list order.
            for (int i = 0; i < extra; i++) {
                ((int[])extraSeries.get(i))[o] = in.readInt();
            }
        }
        records = readRecords(in, version);
    }

    /**
     * Shared reader for an int count followed by that many Records, each decoded by
     * Record.readCustom; ThreadsResponse also uses it. A count of zero gives an empty array.
     */
    public static Record[] readRecords(CustomDataInput in, int version) throws IOException {
        int recordSize = in.readInt();
        Record[] records = new Record[recordSize];
        for (int i = 0; i < records.length; i++) {
            records[i] = new Record();
            records[i].readCustom(in, version);
        }
        return records;
    }

    @Override
    public boolean isStreamed() {
        return false;
    }

    @Override
    public boolean isReplayable() {
        return false;
    }

}
