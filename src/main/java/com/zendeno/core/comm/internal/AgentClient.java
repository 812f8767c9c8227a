package com.zendeno.core.comm.internal;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.data.LoadInfo;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.CommEventType;
import com.zendeno.core.comm.event.CommListener;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.request.DirectoryUploadRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Connection to a live agent over a socket. Every failure to connect is reported by an event, so
 * that a caller waiting for the connection never waits for ever.
 * <p>
 * Handshake (after the id size): the agent sends its {@link LoadInfo}, the client answers with the
 * {@link DirectoryUploadRequest} of the load info handler, or with
 * <code>new DirectoryUploadRequest(false)</code> (a single false byte) when there is none.
 */
public class AgentClient extends AgentConnection
{
    private static final int RETRY_MILLIS = 200;

    private final String host;
    private final int port;
    private final int timeoutMillis;
    private final LoadInfoHandler loadInfoHandler;

    private Socket socket;
    private LoadInfo loadInfo;
    /**
     * Set once the socket, version, id size and handshake steps are done, so that they are not
     * repeated by connectAndHandshake or run.
     */
    private volatile boolean handshakeDone;

    public AgentClient(String host, int port, int timeoutMillis, LoadInfoHandler loadInfoHandler, CommListener listener,
            ConnectionSettings settings)
    {
        super(listener, settings, true);
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
        this.loadInfoHandler = loadInfoHandler;
    }

    @Override
    protected boolean openConnection()
    {
        // A handshake already done by connectAndHandshake is not repeated when run opens the
        // connection.
        if (handshakeDone) {
            return true;
        }
        // One deadline covers all attempts; for example, 5000 ms allows about 25 retries 200 ms
        // apart.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // A new socket for each attempt, because a failed one is closed below.
            Socket localSocket = new Socket();
            try {
                localSocket.connect(new InetSocketAddress(host, port),
                        (int) Math.max(1, deadline - System.currentTimeMillis()));
                socket = localSocket;
                // the version, id size and handshake answers are awaited within the timeout too
                socket.setSoTimeout(timeoutMillis);
                initStreams(socket.getOutputStream(), socket.getInputStream());
                return true;
            } catch (UnknownHostException e) {
                fireEvent(new AgentComEvent(this, CommEventType.UNKNOWN_HOST, null));
                return false;
            } catch (IllegalArgumentException e) {
                fireEvent(new AgentComEvent(this, CommEventType.NO_VALID_PORT, null));
                return false;
            } catch (SocketTimeoutException e) {
                // A connect that runs out of time is not retried.
                fireEvent(new AgentComEvent(this, CommEventType.TIMED_OUT, null));
                return false;
            } catch (IOException e) {
                closeQuietly(localSocket);
                // Gives up if the next attempt would start at or after the deadline.
                if (System.currentTimeMillis() + RETRY_MILLIS >= deadline) {
                    fireEvent(new AgentComEvent(this, CommEventType.TIMED_OUT, null));
                    return false;
                }
                fireEvent(new AgentComEvent(this, CommEventType.RETRYING, null));
                sleepMillis(RETRY_MILLIS);
            }
        }
    }

    @Override
    protected void closeConnection()
    {
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket socket)
    {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected boolean checkConnected() throws IOException
    {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    protected boolean getInitialAttached()
    {
        // False until the handshake has read the load info.
        return loadInfo != null && loadInfo.isAttach();
    }

    @Override
    protected boolean setupConnection() throws IOException
    {
        return handshakeDone || super.setupConnection();
    }

    @Override
    protected boolean onHandshake(CommOutputStream output, CommInputStream input) throws IOException
    {
        LoadInfo info = new LoadInfo();
        // The agent's LoadInfo is the first thing read in the handshake.
        info.readCustom(input, getProtocolVersion());
        loadInfo = info;
        DirectoryUploadRequest answer = loadInfoHandler == null ? null : loadInfoHandler.handleLoadInfo(info);
        if (answer == null) {
            answer = new DirectoryUploadRequest(false);
        }
        answer.writeCustom(output, getProtocolVersion());
        output.flush();
        // No read timeout after the handshake, so waiting for the agent's next data never fails
        // with a timeout.
        socket.setSoTimeout(0);
        // Set only after the answer is flushed, so a failed handshake is tried again in full.
        handshakeDone = true;
        return true;
    }

    /**
     * Opens the socket and does the version, id size and handshake steps on the calling thread,
     * unless they are done already.
     *
     * @return the agent's protocol version, or -1 if the steps failed
     */
    public synchronized int connectAndHandshake()
    {
        try {
            // The socket must be open before the version, id size and handshake steps.
            if (!openConnection() || !setupConnection()) {
                return -1;
            }
        } catch (IOException e) {
            // On a stream failure the socket is closed; handshakeDone stays false, so a later call
            // starts over.
            closeConnection();
            return -1;
        }
        return getProtocolVersion();
    }
}
