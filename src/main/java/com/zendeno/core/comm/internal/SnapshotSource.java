/*
 * Stands in for an agent connection when reading a recorded snapshot. Opening, closing and the
 * connection check succeed without doing anything, and version negotiation is skipped. The id size
 * and protocol version come from the snapshot reader. The handshake reads the probe data and the
 * class list from the snapshot's tables, then filters the probe data by the class list.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.event.CommListener;
import com.zendeno.core.snapshot.SnapshotReader;

import java.io.IOException;

/**
 * Connection to a snapshot file instead of an agent: no socket and no stream. The handshake loads the
 * snapshot's method and class tables; from then on its session answers every command.
 */
public class SnapshotSource extends AgentConnection
{
    private final SnapshotReader snapshot;

    public SnapshotSource(CommListener listener, ConnectionSettings settings, SnapshotReader snapshot)
    {
        super(listener, settings, true);
        this.snapshot = snapshot;
    }

    @Override
    protected boolean openConnection()
    {
        return true;
    }

    @Override
    protected void closeConnection()
    {
    }

    @Override
    protected boolean checkConnected() throws IOException
    {
        return true;
    }

    @Override
    protected boolean getInitialAttached()
    {
        // A snapshot session starts detached.
        return false;
    }

    @Override
    protected boolean negotiateVersion() throws IOException
    {
        return true;
    }

    @Override
    protected void negotiateIdSize() throws IOException
    {
        // Taken from the snapshot, since no agent sends one.
        idSize = snapshot.getIdSize();
    }

    @Override
    protected boolean onHandshake(CommOutputStream output, CommInputStream input) throws IOException
    {
        CommInputStream tables = snapshot.getTables();
        // The reads follow the order of the table stream: probe data, then the class list that
        // applyFilters needs.
        getProbeData().readCustom(tables, getProtocolVersion());
        getClassList().readCustom(tables, getProtocolVersion());
        getProbeData().applyFilters(getClassList());
        readHandshakeStart();
        return true;
    }

    @Override
    public int getProtocolVersion()
    {
        return snapshot.getProtocolVersion();
    }
}
