/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.agent.java.ClassesInfo;
import com.zendeno.agent.java.PackageStats;
import com.zendeno.agent.java.TelemetrySecondaryData;
import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The secondary data socket: each request is {@code int 0xBCC0FAFA, int code};
 * the reply is the magic number, then by code: 1 telemetry of this JVM's management beans,
 * 2 package statistics of its loaded classes, 3 nothing, 4 all loaded classes, 5 the classes loaded
 * since the previous code 4 or 5 on this socket; any other code: nothing after the magic number.
 * Ids use 8 bytes (nothing is negotiated on this socket).
 */
class SecondaryServer
{
    static final int MAGIC = 0xBCC0FAFA;

    private final StubAgent agent;
    private final ServerSocket serverSocket;
    /** The open client sockets, closed with the server. */
    private final Set<Socket> sockets = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    SecondaryServer(StubAgent agent, ServerSocket serverSocket)
    {
        this.agent = agent;
        this.serverSocket = serverSocket;
    }

    int getPort()
    {
        return serverSocket.getLocalPort();
    }

    void start()
    {
        Thread thread = new Thread(this::acceptLoop, "stub-agent-secondary-accept");
        thread.setDaemon(true);
        thread.start();
    }

    void close()
    {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing
            }
        }
    }

    private void acceptLoop()
    {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                if (closed) {
                    socket.close();
                }
                Thread thread = new Thread(() -> serve(socket), "stub-agent-secondary");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket)
    {
        Set<String> sentClasses = new HashSet<>();
        try (Socket s = socket) {
            CommInputStream in = new CommInputStream(new BufferedInputStream(agent.getProbes().input(s.getInputStream())));
            CommOutputStream out = new CommOutputStream(new BufferedOutputStream(agent.getProbes().output(s.getOutputStream())));
            while (!closed) {
                if (in.readInt() != MAGIC) {
                    return;
                }
                int code = in.readInt();
                Probes.setContext("secondary " + code);
                out.writeInt(MAGIC);
                switch (code) {
                    case 1:
                        telemetry().writeCustom(out, AgentSession.PROTOCOL_VERSION);
                        break;
                    case 2:
                        packageStats().writeCustom(out, AgentSession.PROTOCOL_VERSION);
                        break;
                    case 4:
                        sentClasses.clear();
                        // fall through
                    case 5:
                        classes(sentClasses).writeCustom(out, AgentSession.PROTOCOL_VERSION);
                        break;
                    default:
                        break;
                }
                out.flush();
            }
        } catch (IOException e) {
            // client went away
        } finally {
            sockets.remove(socket);
        }
    }

    /** The values of this JVM's management beans at this moment. */
    static TelemetrySecondaryData telemetry()
    {
        Map<String, Long> values = new LinkedHashMap<>();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        values.put("heap.used", memory.getHeapMemoryUsage().getUsed());
        values.put("heap.committed", memory.getHeapMemoryUsage().getCommitted());
        values.put("heap.max", memory.getHeapMemoryUsage().getMax());
        values.put("nonheap.used", memory.getNonHeapMemoryUsage().getUsed());
        values.put("nonheap.committed", memory.getNonHeapMemoryUsage().getCommitted());
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        values.put("threads.live", (long)threads.getThreadCount());
        values.put("threads.daemon", (long)threads.getDaemonThreadCount());
        values.put("threads.peak", (long)threads.getPeakThreadCount());
        values.put("threads.started", threads.getTotalStartedThreadCount());
        ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
        values.put("classes.loaded", (long)classes.getLoadedClassCount());
        values.put("classes.total", classes.getTotalLoadedClassCount());
        values.put("classes.unloaded", classes.getUnloadedClassCount());
        long gcCount = 0, gcTime = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcCount += Math.max(0, gc.getCollectionCount());
            gcTime += Math.max(0, gc.getCollectionTime());
        }
        values.put("gc.count", gcCount);
        values.put("gc.time", gcTime);
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            values.put("process.cpu", ((com.sun.management.OperatingSystemMXBean)os).getProcessCpuTime());
        }
        values.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        return new TelemetrySecondaryData(AgentSession.ticks(), values);
    }

    /** Loaded classes and live instances per package (the histogram forces a GC, as the agent's does). */
    static PackageStats packageStats()
    {
        Map<String, int[]> classCounts = new TreeMap<>();
        for (String name : JvmInfo.loadedClassNames()) {
            classCounts.computeIfAbsent(packageOf(name), p -> new int[1])[0]++;
        }
        Map<String, Long> instances = new TreeMap<>();
        for (JvmInfo.HistoLine line : JvmInfo.classHistogram()) {
            instances.merge(packageOf(line.className), line.count, Long::sum);
        }
        List<PackageStats.Entry> entries = new ArrayList<>();
        for (Map.Entry<String, int[]> e : classCounts.entrySet()) {
            entries.add(new PackageStats.Entry(e.getKey(), e.getValue()[0], instances.getOrDefault(e.getKey(), 0L)));
        }
        return new PackageStats(entries);
    }

    static String packageOf(String className)
    {
        String name = className.replaceFirst("^\\[+L?", "");
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }

    private ClassesInfo classes(Set<String> sent)
    {
        ClassesInfo info = new ClassesInfo();
        for (String name : JvmInfo.loadedClassNames()) {
            if (sent.add(name)) {
                info.addClass(agent.classId(name), name);
            }
        }
        return info;
    }
}
