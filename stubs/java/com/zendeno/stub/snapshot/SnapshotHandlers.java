/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub.snapshot;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.Labeled;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.stub.AgentSession;
import com.zendeno.stub.CommandHandler;
import com.zendeno.stub.StubAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Snapshots: SAVE_SNAPSHOT, JFALCON_GET_SNAPSHOT and JFALCON_DATA_SET send a snapshot file in the
 * layout {@link SnapshotReader} reads. It holds a reply to each distinct query (command and parameter
 * bytes) of the kinds below that this connection answered, given by the query handlers at that moment,
 * each with the session's handler state as it was when the query came. The file goes inline (int 1,
 * long length, the bytes, int CRC-32), or as the path of a file (int 2, UTF path) when the request is
 * FlagRequest(true).
 */
public final class SnapshotHandlers
{
    /** The queries a snapshot answers. */
    private static final CommandType[] QUERIES = {CommandType.GET_PROBE_DESCRIPTIONS,
            CommandType.THREAD_DESCRIPTIONS, CommandType.HOTSPOT_TREE_UPDATE, CommandType.INVOCATION_TREE_UPDATE,
            CommandType.ALLOCATION_UPDATE, CommandType.ALLOCATION_HOTSPOT_UPDATE, CommandType.PAYLOAD_HOTSPOT_UPDATE,
            CommandType.TOTAL_HEAP_USAGE, CommandType.HEAP_USAGE, CommandType.EXPAND_HOTSPOT_NODE,
            CommandType.EXPAND_INVOCATION_NODE, CommandType.EXPAND_ALLOCATION_NODE,
            CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE};
    /** Session attribute: the queries answered, by command and parameters, each {type, parameters, attributes before}. */
    private static final String QUERIES_ANSWERED = "snapshot.queries";
    private static volatile boolean corruptChecksum;

    private SnapshotHandlers()
    {
    }

    /** Registers the snapshot commands; the query handlers must be registered before. */
    public static void register(StubAgent agent)
    {
        Map<CommandType, CommandHandler> queries = new EnumMap<>(CommandType.class);
        for (CommandType type : QUERIES) {
            CommandHandler handler = agent.handler(type);
            if (handler != null) {
                queries.put(type, handler);
                agent.register(type, (s, t, p, o) -> {
                    byte[] parameters = p.readAllBytes();
                    Map<String, Object[]> answered = answered(s);
                    Object[] query = {t, parameters, new HashMap<>(s.getAttributes())};
                    int flags = handler.handle(s, t, s.newInput(parameters), o);
                    if (flags >= 0) {
                        answered.put(t + Arrays.toString(parameters), query);
                    }
                    return flags;
                });
            }
        }
        // SnapshotExportData: int mode, the file
        agent.register(CommandType.SAVE_SNAPSHOT, (s, t, p, o) -> {
            boolean fileNameOnly = fileNameOnly(p, o);
            writeFile(o, fileNameOnly, snapshot(s, queries));
            return 0;
        });
        // StatusResponse: int mode, int snapshot type, int code, UTF message, the file
        agent.register(CommandType.JFALCON_GET_SNAPSHOT, (s, t, p, o) -> {
            boolean fileNameOnly = fileNameOnly(p, o);
            o.writeInt(0);
            o.writeInt(0);
            o.writeUTF("");
            writeFile(o, fileNameOnly, snapshot(s, queries));
            return 0;
        });
        // JFalconDataSet: int mode, the file, boolean complete, int recording time (ms), int obsolete state
        agent.register(CommandType.JFALCON_DATA_SET, (s, t, p, o) -> {
            boolean fileNameOnly = fileNameOnly(p, o);
            writeFile(o, fileNameOnly, snapshot(s, queries));
            o.writeBoolean(!s.isRecordingCpu() && !s.isRecordingAllocations());
            o.writeInt((int)((AgentSession.ticks() - s.getStartTick()) / Labeled.TICKS_PER_MS));
            o.writeInt(0);
            return 0;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object[]> answered(AgentSession session)
    {
        return (Map<String, Object[]>)session.getAttributes().computeIfAbsent(QUERIES_ANSWERED, k -> new LinkedHashMap<>());
    }

    /** The checksum of the next snapshot sent inline is wrong (tests of the check). */
    public static void corruptNextChecksum()
    {
        corruptChecksum = true;
    }

    /** Reads the request (FlagRequest(fileNameOnly), or nothing) and writes the mode: 2 = path, 1 = inline. */
    private static boolean fileNameOnly(CommInputStream parameters, CommOutputStream out) throws IOException
    {
        boolean fileNameOnly = parameters.available() > 0 && parameters.readBoolean();
        out.writeInt(fileNameOnly ? 2 : 1);
        return fileNameOnly;
    }

    private static void writeFile(CommOutputStream out, boolean fileNameOnly, byte[] bytes) throws IOException
    {
        if (fileNameOnly) {
            File file = File.createTempFile("stubagent", ".jps");
            file.deleteOnExit();
            Files.write(file.toPath(), bytes);
            out.writeUTF(file.getAbsolutePath());
        } else {
            CRC32 crc = new CRC32();
            crc.update(bytes);
            out.writeLong(bytes.length);
            out.write(bytes);
            out.writeInt((int)crc.getValue() + (corruptChecksum ? 1 : 0));
            corruptChecksum = false;
        }
    }

    /** The snapshot file: header, tables, the replies to the queries (SnapshotReader). */
    @SuppressWarnings("unchecked")
    private static byte[] snapshot(AgentSession session, Map<CommandType, CommandHandler> queries) throws IOException
    {
        try {
            return session.asNewClient(() -> {
                ByteArrayOutputStream replies = new ByteArrayOutputStream();
                CommOutputStream out = buffer(session, replies);
                int count = 0;
                Map<String, Object> attributes = session.getAttributes();
                Map<String, Object> current = new HashMap<>(attributes);
                try {
                    for (Object[] query : answered(session).values()) {
                        CommandType type = (CommandType)query[0];
                        byte[] parameters = (byte[])query[1];
                        attributes.clear();
                        attributes.putAll((Map<String, Object>)query[2]);
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        CommOutputStream body = buffer(session, reply);
                        body.writeLong(AgentSession.ticks());
                        body.writeInt(session.getEventId());
                        if (queries.get(type).handle(session, type, session.newInput(parameters), body) < 0) {
                            continue;
                        }
                        body.flush();
                        out.writeInt(type.getId());
                        out.writeInt(parameters.length);
                        out.write(parameters);
                        out.writeInt(reply.size());
                        reply.writeTo(out);
                        count++;
                    }
                } finally {
                    attributes.clear();
                    attributes.putAll(current);
                }
                ByteArrayOutputStream tables = new ByteArrayOutputStream();
                CommOutputStream tablesOut = buffer(session, tables);
                session.writeMethodBlock(tablesOut);
                session.writeClassBlock(tablesOut);
                tablesOut.flush();
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                CommOutputStream fileOut = buffer(session, file);
                fileOut.writeInt(SnapshotReader.MAGIC);
                fileOut.writeInt(SnapshotReader.VERSION);
                fileOut.writeInt(session.getIdSize());
                fileOut.writeInt(session.getProtocolVersion());
                fileOut.writeInt(tables.size());
                tables.writeTo(fileOut);
                fileOut.writeInt(count);
                out.flush();
                replies.writeTo(fileOut);
                fileOut.flush();
                return file.toByteArray();
            });
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A buffer with the session's id size; ids go without offset, as SnapshotReader reads them. */
    private static CommOutputStream buffer(AgentSession session, ByteArrayOutputStream bytes)
    {
        CommOutputStream out = new CommOutputStream(bytes);
        out.setIdSize(session.getIdSize());
        return out;
    }
}
