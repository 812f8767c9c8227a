/*
 * Builds the two kinds of CommandListener: an AgentClient that talks to a live agent at a host and
 * port, and a SnapshotSource that serves a saved snapshot file; createLocal is createRemote aimed
 * at the loopback address.
 */
package com.zendeno.core.comm;

import com.zendeno.core.comm.event.CommListener;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.internal.AgentClient;
import com.zendeno.core.comm.internal.SnapshotSource;
import com.zendeno.core.config.SessionOptions;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.core.snapshot.SnapshotReader;

import java.io.File;
import java.io.IOException;

/**
 * Creates the unstarted connection threads; <code>startThread()</code> starts them.
 */
public final class ConnectionFactory
{
    /**
     * The port of an agent on this machine, set by the system property
     * <code>zendeno.agent.port</code>.
     */
    public static final int DEFAULT_PORT = 8849;

    /**
     * Connect timeout in milliseconds, ten seconds, used by createLocal.
     */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    private ConnectionFactory()
    {
    }

    public static CommandListener createLocal(CommListener listener)
    {
        // Integer.getInteger falls back to 8849 when the property is absent or not a parsable int;
        // local connections get no load-info handler and the empty settings.
        return createRemote("127.0.0.1", Integer.getInteger("zendeno.agent.port", DEFAULT_PORT).intValue(),
                DEFAULT_TIMEOUT_MS, null, listener, ConnectionSettings.NONE);
    }

    public static CommandListener createRemote(String host, int port, int connectionTimeoutMillis,
            LoadInfoHandler loadInfoHandler, CommListener listener, ConnectionSettings settings)
    {
        return new AgentClient(host, port, connectionTimeoutMillis, loadInfoHandler, listener, settings);
    }

    /**
     * @return the connection, or <code>null</code> if the file is not a snapshot
     */
    public static CommandListener createSnapshot(CommListener listener, ConnectionSettings settings, File snapshotFile,
            int mode, SessionOptions options, File configFile) throws IOException
    {
        SnapshotReader snapshot = SnapshotReader.open(snapshotFile);
        // A null reader means the file was not recognized as a snapshot, so no source is built.
        if (snapshot == null) {
            return null;
        }
        SnapshotSource source = new SnapshotSource(listener, settings, snapshot);
        // The file is set before the session is attached, and the session is built from this
        // source, so the two refer to each other.
        source.setSnapshotFile(snapshotFile);
        source.setSession(new SnapshotSession(source, snapshot));
        return source;
    }
}
