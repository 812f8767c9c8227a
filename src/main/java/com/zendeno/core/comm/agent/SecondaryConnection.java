package com.zendeno.core.comm.agent;

import com.zendeno.agent.java.ClassesInfo;
import com.zendeno.agent.java.PackageStats;
import com.zendeno.agent.java.TelemetrySecondaryData;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.FrontendProbeMetaData;
import com.zendeno.core.comm.ConnectionFactory;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.event.CommEventType;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.internal.AgentClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Remote agent connection that can also exchange data over a separate socket. Exchanges on that
 * socket are serialized with lock.
 */
public class SecondaryConnection extends AgentConnection {
	private final Object lock = new Object();

    private Socket socket;

	private CommInputStream secondaryInput;
	private CommOutputStream secondaryOutput;


	/**
     * Creates a secondary connection, with a listener of connection events.
	 *
     * @param listener the listener, may be <code>null</code>
	 * @throws IOException if the connection cannot be established
	 */
    public SecondaryConnection(String host, int port, int connectionTimeoutMillis, LoadInfoHandler loadInfoHandler, ConnectionListener listener) throws IOException {
		super(listener);
		agent = ConnectionFactory.createRemote(host, port, connectionTimeoutMillis, loadInfoHandler, this, ConnectionSettings.NONE);
		connect();
	}
	
    /**
     * Creates a secondary connection.
	 *
	 * @throws IOException if the connection cannot be established
	 */
    public SecondaryConnection(String host, int port, int connectionTimeoutMillis, LoadInfoHandler loadInfoHandler) throws IOException {
		agent = ConnectionFactory.createRemote(host, port, connectionTimeoutMillis, loadInfoHandler, this, ConnectionSettings.NONE);
		connect();
	}

	/**
	 * Opens a secondary socket
	 * @param host the name of the host to open the socket on
	 * @param port the port number to open the socket on
	 * @throws IOException when the socket cannot be created
	 */
    public void openSocket(String host, int port) throws IOException {
        // Must be called before readSecondaryData, which uses these streams without checking them.
        if (socket != null) {
            socket.close();
        }
        socket = new Socket(host, port);
		
		secondaryInput = new CommInputStream(new BufferedInputStream(socket.getInputStream()));
		secondaryOutput = new CommOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}
	
	/**
	 * Reads some data over the secondary socket connection. 
     * @param theSecondaryCode the secondary command code
	 * @return the requested data, or <code>null</code> for a command without data
	 * @throws IOException if the exchange fails or the command code is unknown
	 */
	public CustomSerializable readSecondaryData(int theSecondaryCode) throws IOException {
		// A request and its reply must not interleave with another thread's exchange on the same
		// streams.
		synchronized (lock) {
			CustomSerializable result = null;
			try {
				// magic number written before and expected back after each request
				secondaryOutput.writeInt(-1128203526);
				secondaryOutput.writeInt(theSecondaryCode);
				secondaryOutput.flush();
				
				// A mismatched echo means the stream is out of step, so reading stops before any
				// payload is parsed.
				if (secondaryInput.readInt() != -1128203526) {
					throw new IOException("magic number error");
				}
				
				switch (theSecondaryCode) {
				case 1: // TELEMETRY
					result = new TelemetrySecondaryData();
					break;
				case 2: // PACKAGE
					result = new PackageStats();
					break;
				// Code 3 returns no payload, so nothing is read after the magic number.
				case 3:
					result = null;
					break;
				case 4:
				case 5:
					result = new ClassesInfo();
					break;
				default:
					throw new IOException("unknown secondary command " + theSecondaryCode);
				}
				
				if (result != null) {
					result.readCustom(secondaryInput, agent.getProtocolVersion());
				}
			} catch (IOException e) {
				// Any I/O failure marks the whole connection as failed and closes the agent and the
				// secondary socket before the exception is rethrown.
				notifyFailed(CommEventType.UNRECOVERABLE_ERROR);
				socket.close();
				throw e;
			}
		return result;
		}
	}
	
	public int connectAndHandshake() {
        // This works only when the agent created by the factory is an AgentClient. Otherwise the
        // cast throws.
        return ((AgentClient) agent).connectAndHandshake();
	}
	
	public boolean isRunning() {
		// This works only when the agent is a connection thread. Otherwise the cast throws.
		return ((com.zendeno.core.comm.internal.AgentConnection) agent).isAlive();
	}

	public FrontendProbeMetaData getProbeMetaData(String registeredName) {
		return (FrontendProbeMetaData) agent.getProbeDescriptions().get(registeredName);
	}
}
