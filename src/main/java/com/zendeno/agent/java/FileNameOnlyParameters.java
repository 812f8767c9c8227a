package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

/**
 * Parameters of a file-bearing request. The connection sets the flag when the agent shares the
 * file system, so that file names are sent instead of contents; it is written first.
 */
public abstract class FileNameOnlyParameters implements CustomSerializable {

    private boolean fileNameOnly;

    public void setFileNameOnly(boolean fileNameOnly) {
        this.fileNameOnly = fileNameOnly;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException {
        // These parameters only travel to the agent, so reading them is not supported.
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException {
        // The flag comes first; any subclass fields have to be written after it.
        out.writeBoolean(fileNameOnly);
    }
}
