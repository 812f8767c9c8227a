package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.util.collections.map.HistoryStoreImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * New samples of the probe telemetries (reply to GET_PROBE_TELEMETRIES_DATA), appended to the
 * connection's telemetry history: per telemetry id a List of {@code long[] {time, value}}.
 * <p>
 * Layout after the common header: {@code {boolean true, int telemetryId, int n, n x (long time, long value)}*
 * boolean false}; times are ticks.
 */
public class ProbeTelemetryData extends ProfilingData
{
    private final HistoryStoreImpl history;

    public ProbeTelemetryData(HistoryStoreImpl history)
    {
        this.history = history;
    }

    public HistoryStoreImpl getHistory()
    {
        return history;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException
    {
        super.readCustom(in, version);
        while (in.readBoolean()) {
            int id = in.readInt();
            // The history spans replies. New samples are appended to the list an earlier reply
            // made for this id.
            List samples = (List)history.get(id);
            if (samples == null) {
                samples = new ArrayList();
                history.put(id, samples);
            }
            // The list exists before the count is read, so a count of zero still leaves an empty
            // list for the id.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Time is read before value, giving {time, value}.
                samples.add(new long[] {in.readLong(), in.readLong()});
            }
        }
    }
}
