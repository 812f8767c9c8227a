/*
 * Carries a snapshot type, status code and message read from the stream, in addition to the
 * snapshot that SnapshotResponse handles. It is neither replayable nor streamed.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;

import java.io.IOException;

public class StatusResponse extends SnapshotResponse {

    private int code;
    private String message;
    private SnapshotType snapshotType;

    /**
     * The connection is only passed on to SnapshotResponse.
     */
    public StatusResponse(AgentConnection context) {
        super(context);
    }

    /**
     * After the base fields, the order is snapshot type, code, message, then the snapshot, and it must
     * match what the sender writes.
     */
    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        snapshotType = SnapshotType.fromCode(instream.readInt());
        code = instream.readInt();
        message = instream.readUTF();
        readSnapshot(instream);
    }

    public String getMessage() {
        return message;
    }

    public SnapshotType getSnapshotType() {
        return snapshotType;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean isReplayable() {
        return false;
    }

    @Override
    public boolean isStreamed() {
        return false;
    }
}
