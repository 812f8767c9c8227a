/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionFactory;
import com.zendeno.stub.heap.HeapHandlers;
import com.zendeno.stub.snapshot.SnapshotHandlers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A loopback server speaking the profiling agent's protocol and answering from its own JVM at the
 * moment of each command (management beans, sampled stacks of its own threads, its own allocations,
 * its loaded classes, its own probe events). The main port carries the command protocol
 * ({@link AgentSession}); the secondary port carries the secondary data socket ({@link SecondaryServer}).
 */
public class StubAgent
{
    private final Map<CommandType, CommandHandler> handlers = new EnumMap<>(CommandType.class);
    private final Set<AgentSession> sessions = new CopyOnWriteArraySet<>();
    private ServerSocket serverSocket;
    private SecondaryServer secondary;
    private volatile boolean closed;
    private volatile String announcedVersion = String.valueOf(AgentSession.PROTOCOL_VERSION);
    private volatile int crcFaults;
    private final Probes probes = new Probes();
    private final IdentityHashMap<Object, Long> objectIds = new IdentityHashMap<>();
    private final Map<Long, Object> objectsById = new HashMap<>();
    private final Map<String, Long> nameIds = new HashMap<>();
    private long nextId = 1;
    private final Map<Thread, Long> firstSeen = new java.util.WeakHashMap<>();
    private final Telemetry telemetry = new Telemetry(probes);
    private final Sampler sampler = new Sampler(sessions, telemetry);

    private final long startTime = System.currentTimeMillis();
    private final long sessionId = System.nanoTime() ^ ProcessHandle.current().pid() << 32;

    private StubAgent()
    {
    }

    /** When this agent started (ms since the epoch). */
    public long getStartTime()
    {
        return startTime;
    }

    /** This agent's session id (differs from run to run). */
    public long getSessionId()
    {
        return sessionId;
    }

    /**
     * Starts the stand-in on loopback; 0 = any free port. Returns once both ports listen.
     */
    public static StubAgent start(int port, int secondaryPort) throws IOException
    {
        StubAgent agent = new StubAgent();
        StateHandlers.register(agent);
        ProfilingHandlers.register(agent);
        DataHandlers.register(agent);
        HeapHandlers.register(agent);
        SnapshotHandlers.register(agent);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        agent.serverSocket = new ServerSocket(port, 50, loopback);
        try {
            agent.secondary = new SecondaryServer(agent, new ServerSocket(secondaryPort, 50, loopback));
        } catch (IOException e) {
            agent.serverSocket.close();
            throw e;
        }
        Thread acceptor = new Thread(agent::acceptLoop, "stub-agent-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        agent.secondary.start();
        Thread sampling = new Thread(agent.sampler, "stub-agent-sampler");
        sampling.setDaemon(true);
        sampling.start();
        return agent;
    }

    /** A new id, never 0. Object, class, method and thread ids come from one counter. */
    synchronized long newId()
    {
        return nextId++;
    }

    /** The id of an object (never 0; 0 for null), stable while this agent runs (identity map). */
    public synchronized long objectId(Object object)
    {
        if (object == null) {
            return 0;
        }
        Long id = objectIds.get(object);
        if (id == null) {
            id = newId();
            objectIds.put(object, id);
            objectsById.put(id, object);
        }
        return id;
    }

    /** The object an id was given to, or null. */
    public synchronized Object object(long id)
    {
        return objectsById.get(id);
    }

    /** The id of a loaded class by name: its class object's id, or a name id for a class this code cannot see. */
    public synchronized long classId(String className)
    {
        Class<?> type = AgentSession.findClass(className);
        if (type != null) {
            return objectId(type);
        }
        return nameId(className);
    }

    /** A stable id for a name (of a thing that has no object here). */
    public synchronized long nameId(String name)
    {
        return nameIds.computeIfAbsent(name, n -> newId());
    }

    /** The tick at which a thread was first seen by this agent (its creation time as far as the stand-in knows). */
    public synchronized long firstSeen(Thread thread, long now)
    {
        return firstSeen.computeIfAbsent(thread, t -> now);
    }

    /** The telemetry history of this agent's JVM. */
    public Telemetry getTelemetry()
    {
        return telemetry;
    }

    /** Registers (or replaces) the handler of a command. */
    public void register(CommandType type, CommandHandler handler)
    {
        synchronized (handlers) {
            handlers.put(type, handler);
        }
    }

    public CommandHandler handler(CommandType type)
    {
        synchronized (handlers) {
            return handlers.get(type);
        }
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public int getSecondaryPort()
    {
        return secondary.getPort();
    }

    /** The probe events (socket reads and writes) this agent records about itself. */
    public Probes getProbes()
    {
        return probes;
    }

    /** The protocol version text sent in the version negotiation (tests of a wrong version change it). */
    public void setAnnouncedVersion(String version)
    {
        announcedVersion = version;
    }

    String getAnnouncedVersion()
    {
        return announcedVersion;
    }

    /** Makes the next {@code count} commands fail their CRC check once each (tests of the resync). */
    public void failNextCrc(int count)
    {
        crcFaults = count;
    }

    synchronized boolean takeCrcFault()
    {
        if (crcFaults > 0) {
            crcFaults--;
            return true;
        }
        return false;
    }

    public void close()
    {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing
        }
        secondary.close();
        sampler.close();
        for (AgentSession session : sessions) {
            session.close();
        }
    }

    void sessionEnded(AgentSession session)
    {
        sessions.remove(session);
    }

    private void acceptLoop()
    {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                AgentSession session = new AgentSession(this, socket);
                sessions.add(session);
                if (closed) {
                    session.close();
                }
                Thread thread = new Thread(session, "stub-agent-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** args: [port [secondaryPort]]; default port = system property zendeno.agent.port, else 8849. */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("zendeno.agent.port", ConnectionFactory.DEFAULT_PORT);
        int secondaryPort = args.length > 1 ? Integer.parseInt(args[1]) : port == 0 ? 0 : port + 1;
        StubAgent agent = start(port, secondaryPort);
        System.out.println("stand-in agent listening on port " + agent.getPort() + ", secondary port " + agent.getSecondaryPort());
        Thread.currentThread().join();
    }
}
