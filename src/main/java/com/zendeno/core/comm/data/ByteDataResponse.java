/*
 * Holds one length-prefixed byte payload read after the base ProfilingData fields. It is marked
 * neither replayable nor streamed.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

public class ByteDataResponse extends ProfilingData {

    private byte[] data;

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion)
            throws IOException {
        super.readCustom(instream, protocolVersion);
        // readFully fills the whole array or throws, so a length of 0 gives an empty array.
        int length = instream.readInt();
        data = new byte[length];
        instream.readFully(data);
    }

    public byte[] getData() {
        return data;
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
