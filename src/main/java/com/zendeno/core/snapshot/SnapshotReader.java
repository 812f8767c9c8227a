package com.zendeno.core.snapshot;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.core.comm.CommandType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a snapshot file, as the agent writes it for SAVE_SNAPSHOT, JFALCON_GET_SNAPSHOT and
 * JFALCON_DATA_SET. Numbers are big-endian and ids have the id size of the header, as on the agent
 * connection (no id offset):
 * <pre>
 * int MAGIC, int VERSION, int id size, int protocol version
 * int length, the tables: the method block (ObjectRegistry) and the class block (ClassTreeModel) of
 *     every method and class the replies refer to
 * int n, n x (int command type id, int length, the request's parameters as the connection sends them,
 *     int length, the reply: what the reply class of that command reads, from the common header
 *     (long timeStamp, int eventId) on)
 * </pre>
 * The replies are the agent's answers, when it saved the snapshot, to each distinct query of the kinds
 * a snapshot answers (probe descriptions, threads, CPU hotspots and tree, allocation tree and hotspots,
 * payload hotspots, heap usage, backtraces) that it had answered on the connection.
 */
public class SnapshotReader
{
    public static final int MAGIC = 0x5A534E50;
    public static final int VERSION = 1;

    private final int idSize;
    private final int protocolVersion;
    private byte[] tables;
    private final Map<String, byte[]> replies = new HashMap<>();

    private SnapshotReader(int idSize, int protocolVersion)
    {
        this.idSize = idSize;
        this.protocolVersion = protocolVersion;
    }

    /**
     * @return the snapshot, or <code>null</code> if the file does not start with a snapshot header
     */
    public static SnapshotReader open(File file) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A file under 8 bytes, or with another magic or version, is not a snapshot. A file
            // that ends early after the header throws EOFException.
            if (file.length() < 8 || in.readInt() != MAGIC || in.readInt() != VERSION) {
                return null;
            }
            // Java evaluates arguments left to right, so these are id size and then protocol
            // version, in header order.
            SnapshotReader reader = new SnapshotReader(in.readInt(), in.readInt());
            reader.tables = readBytes(in);
            // Each entry holds a command type, the request bytes and the reply bytes. A later
            // entry with the same key replaces the earlier reply.
            for (int n = in.readInt(); n > 0; n--) {
                CommandType type = CommandType.fromId(in.readInt());
                byte[] request = readBytes(in);
                reader.replies.put(key(type, request), readBytes(in));
            }
            return reader;
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        // Reads an int length, then exactly that many bytes; readFully throws EOFException if the
        // file ends first.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    public int getIdSize()
    {
        return idSize;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * @return the method block followed by the class block
     */
    public CommInputStream getTables()
    {
        return stream(tables);
    }

    private static String key(CommandType commandType, byte[] request)
    {
        // Arrays.toString makes the key depend on the request's content, which a byte[] key would
        // not. For example, bytes 1,2 append "[1, 2]", and an empty request appends "[]".
        return commandType + Arrays.toString(request);
    }

    /**
     * @param request the request's parameters as the connection sends them (none: an empty array)
     * @return the saved reply to the command with these parameters, or <code>null</code> if the snapshot has none
     */
    public CommInputStream getReply(CommandType commandType, byte[] request)
    {
        byte[] reply = replies.get(key(commandType, request));
        return reply == null ? null : stream(reply);
    }

    private CommInputStream stream(byte[] bytes)
    {
        // Each call returns a new stream at the start of the bytes, so a reply can be read more
        // than once.
        CommInputStream in = new CommInputStream(new ByteArrayInputStream(bytes));
        in.setIdSize(idSize);
        return in;
    }
}
