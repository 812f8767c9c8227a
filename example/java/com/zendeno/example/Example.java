/*
 * Shows a short session with one connection: it lists thread infos, turns CPU recording on for a
 * second, prints method-level hotspots over all threads and states with their times and descriptor
 * texts, turns recording off, then sums the total heap usage and disconnects.
 */
package com.zendeno.example;

import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.core.classdump.HeapStats;
import com.zendeno.core.classdump.NodeStats;
import com.zendeno.core.classdump.ProfilingHotspot;
import com.zendeno.core.comm.agent.RecordingConnection;
import com.zendeno.core.comm.data.CpuHotspotsData;

import java.util.Collection;

/**
 * The README's example: connects to the agent on this machine (port: system property
 * <code>zendeno.agent.port</code>, default 8849), records CPU data for a second and prints what it
 * gets.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        RecordingConnection connection = new RecordingConnection();

        // The same thread collection is later passed to getCpuHotspots, so the hotspots cover
        // exactly the threads printed here.
        Collection threads = connection.getThreadInfos();
        System.out.println(threads.size() + " threads:");
        for (Object thread : threads) {
            System.out.println("  " + thread);
        }

        connection.recordCpuData(true);
        // The sleep is the recording window, so the hotspot times cover about one second of
        // activity.
        Thread.sleep(1000);
        CpuHotspotsData hotspots = (CpuHotspotsData) connection.getCpuHotspots(threads, Aggregation.METHOD, ThreadStatus.ALL, false);
        System.out.println("CPU hotspots (" + hotspots.getTotalTime() + " us in all):");
        for (Object hotspot : hotspots.getHotspots()) {
            NodeStats item = ((ProfilingHotspot) hotspot).getItem();
            System.out.println("  " + item.getTime() + " us  " + connection.getDescriptorById(item.getItemId()).getDescription());
        }
        // Recording stays on until the hotspots have been fetched and printed.
        connection.recordCpuData(false);

        // Longs, since summed byte sizes over the whole heap can exceed the int range.
        long instances = 0, bytes = 0;
        for (Object stats : connection.getTotalHeapUsage()) {
            instances += ((HeapStats) stats).getInstanceCount();
            bytes += ((HeapStats) stats).getSize();
        }
        System.out.println("heap: " + instances + " instances, " + bytes + " bytes");
        // Comes last because every query above uses this connection.
        connection.disconnect();
    }
}
