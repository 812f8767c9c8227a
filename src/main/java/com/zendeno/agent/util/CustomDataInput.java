package com.zendeno.agent.util;

import com.zendeno.core.store.idset.IdSetType;

import java.io.DataInput;
import java.io.IOException;

/**
 * Input of the agent protocol: the java.io.DataInput primitives plus ids of the negotiated width,
 * compact longs, size hints and id-set type codes.
 */
public interface CustomDataInput extends DataInput {

    /**
     * Reads one id of the negotiated width (4 or 8 bytes). A raw 0 is the null id and stays 0,
     * any other value has the stream's id offset added.
     */
    long readId() throws IOException;

    /**
     * Reads a variable-length unsigned long: 7 data bits per byte, low group first, the high bit
     * set on every byte but the last (LEB128).
     */
    default long readCompactLong() throws IOException {
        // E.g. bytes 0xAC 0x02 give 0x2C plus 2 shifted left by 7, which is 300.
        long value = 0;
        int shift = 0;
        int b;
        do {
            // Read unsigned, so the continuation test sees 0x80 to 0xFF rather than a
            // sign-extended value.
            b = readUnsignedByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Reads a size hint that is only used to pre-size a collection.
     */
    default int readCount() throws IOException {
        return readInt();
    }

    /**
     * Reads an id-set type, sent as its int code.
     */
    default IdSetType readIdSetType() throws IOException {
        // The int code is mapped by IdSetType.fromCode, which decides what an unknown code gives.
        return IdSetType.fromCode(readInt());
    }
}
