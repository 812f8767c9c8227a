/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's own probe events: the time it spends in its socket reads and writes. Each event
 * has the probe's name ({@link #SOCKET_READ}, {@link #SOCKET_WRITE}), a payload text (the command
 * being served), the thread, its stack and the duration.
 */
public class Probes
{
    public static final String SOCKET_READ = "socket.read";
    public static final String SOCKET_WRITE = "socket.write";
    /** Probes this agent has, each {registered name, display name, description}. */
    public static final String[][] DESCRIPTIONS = {
            {SOCKET_READ, "Socket reads", "Time the agent spends reading commands from its sockets"},
            {SOCKET_WRITE, "Socket writes", "Time the agent spends writing replies to its sockets"},
    };
    private static final int MAX_EVENTS = 20000;
    private static final ThreadLocal<String> CONTEXT = ThreadLocal.withInitial(() -> "handshake");

    /** One probe event. Times are ticks of 100 ns since JVM start. */
    public static final class Event
    {
        public final String probe;
        public final String payload;
        public final Thread thread;
        public final StackTraceElement[] stack;
        public final long start;
        public final long duration;
        public final long bytes;
        /** Position of this event among all events of the agent (0, 1, 2, ...). */
        public long index;

        Event(String probe, String payload, Thread thread, StackTraceElement[] stack, long start, long duration, long bytes)
        {
            this.probe = probe;
            this.payload = payload;
            this.thread = thread;
            this.stack = stack;
            this.start = start;
            this.duration = duration;
            this.bytes = bytes;
        }
    }

    private final List<Event> events = new ArrayList<>();
    private int count;

    /** Names the work the current thread does, used as payload text of its events. */
    public static void setContext(String context)
    {
        CONTEXT.set(context);
    }

    public synchronized List<Event> getEvents()
    {
        return new ArrayList<>(events);
    }

    /** The events with an index of at least {@code from}. */
    public synchronized List<Event> getEventsFrom(long from)
    {
        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (event.index >= from) {
                result.add(event);
            }
        }
        return result;
    }

    /** How many events were recorded so far. */
    public synchronized int getEventCount()
    {
        return count;
    }

    /** The index of a probe name in {@link #DESCRIPTIONS}, or -1. */
    public static int indexOf(String probe)
    {
        for (int i = 0; i < DESCRIPTIONS.length; i++) {
            if (DESCRIPTIONS[i][0].equals(probe) || DESCRIPTIONS[i][1].equals(probe)) {
                return i;
            }
        }
        return -1;
    }

    void record(String probe, long startNanos, long bytes)
    {
        long duration = (System.nanoTime() - startNanos) / 100;
        Thread thread = Thread.currentThread();
        StackTraceElement[] full = thread.getStackTrace();
        int skip = 0;
        while (skip < full.length - 1 && (full[skip].getClassName().startsWith(Probes.class.getName())
                || full[skip].getClassName().equals("java.lang.Thread"))) {
            skip++;
        }
        StackTraceElement[] stack = java.util.Arrays.copyOfRange(full, skip, full.length);
        Event event = new Event(probe, CONTEXT.get(), thread, stack, AgentSession.ticks() - duration, duration, bytes);
        synchronized (this) {
            if (events.size() >= MAX_EVENTS) {
                events.subList(0, MAX_EVENTS / 2).clear();
            }
            event.index = count++;
            events.add(event);
        }
    }

    InputStream input(InputStream in)
    {
        return new FilterInputStream(in)
        {
            @Override
            public int read() throws IOException
            {
                long t = System.nanoTime();
                int b = super.read();
                record(SOCKET_READ, t, 1);
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                long t = System.nanoTime();
                int n = super.read(b, off, len);
                record(SOCKET_READ, t, Math.max(n, 0));
                return n;
            }
        };
    }

    OutputStream output(OutputStream out)
    {
        return new FilterOutputStream(out)
        {
            @Override
            public void write(int b) throws IOException
            {
                long t = System.nanoTime();
                out.write(b);
                record(SOCKET_WRITE, t, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                long t = System.nanoTime();
                out.write(b, off, len);
                record(SOCKET_WRITE, t, len);
            }
        };
    }
}
