package com.zendeno.agent.util;

import java.io.IOException;

/**
 * A class with its own binary wire form; both directions get the protocol version.
 */
public interface CustomSerializable {

    /**
     * Has to read the fields in the order and width writeCustom writes them for the same version.
     */
    void readCustom(CustomDataInput in, int protocolVersion) throws IOException;

    void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException;
}
