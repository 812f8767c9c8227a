package com.zendeno.agent.util;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Output of the agent protocol: the java.io.DataOutput primitives plus ids of the negotiated width.
 */
public interface CustomDataOutput extends DataOutput {

    /**
     * Writes one id with the negotiated width (4 or 8 bytes). 0 stays 0, any other id has the
     * stream's id offset subtracted.
     */
    void writeId(long id) throws IOException;

    /**
     * The id size and offset this output encodes with, so a nested buffer can take them over.
     */
    StreamContext getContext();
}
