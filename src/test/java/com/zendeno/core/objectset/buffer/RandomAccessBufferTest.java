/*
 * Writes a file of known big-endian values with DataOutputStream. It reads them back through a
 * mapped single-segment buffer, a segmented buffer and a fallback buffer, and checks that each
 * returns the same values in the same order. Every buffer keeps its own position for the
 * sequential reads. readIntAt, seek and setIdSize are checked at the end against offsets taken
 * from the write layout.
 */
package com.zendeno.core.objectset.buffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class RandomAccessBufferTest {

    /**
     * The trailing comments give each value's byte offsets. The file is 49 bytes: 39 up to the end
     * of the UTF string plus ten raw bytes.
     */
    private static File write(Path dir) throws IOException {
        File file = dir.resolve("heap.bin").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeByte(0x7f);                 // 0
            out.writeInt(0x12345678);            // 1..4
            out.writeLong(-2L);                  // 5..12
            out.writeShort(-3);                  // 13..14
            out.writeChar('z');                  // 15..16
            out.writeDouble(2.5);                // 17..24
            out.writeFloat(-1.5f);               // 25..28
            out.writeInt(-7);                    // 29..32, a 4-byte id
            // writeUTF puts a 2-byte length before the 4 bytes of text, hence 6 bytes.
            out.writeUTF("heap");                // 33..38
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        }
        return file;
    }

    /** The same reads through every buffer kind; 8-byte segments make most values straddle a boundary. */
    @Test
    void mappedSegmentedAndPlainBuffersReadTheSameValues(@TempDir Path dir) throws IOException {
        File file = write(dir);
        // Called with true, create returns a SingleSegmentBuffer for this file, the first of the
        // three kinds compared.
        RandomAccessBuffer mapped = RandomAccessBuffer.create(file, true, null);
        assertInstanceOf(SingleSegmentBuffer.class, mapped);
        // Each buffer is new and starts at position 0, so the values are read in the order they
        // were written.
        for (RandomAccessBuffer buffer : new RandomAccessBuffer[]{mapped, new SegmentedBuffer(file, 3, null), new FallbackBuffer(file, null)}) {
            assertEquals(file.length(), buffer.length());
            assertEquals(0x7f, buffer.readUnsignedByte());
            assertEquals(0x12345678, buffer.readInt());
            assertEquals(-2L, buffer.readLong());
            assertEquals(-3, buffer.readShort());
            assertEquals('z', buffer.readChar());
            assertEquals(2.5, buffer.readDouble());
            assertEquals(-1.5f, buffer.readFloat());
            // With a 4-byte id size, readId reads the int -7 at 29..32 and returns it as the long
            // -7.
            buffer.setIdSize(4);
            assertEquals(-7L, buffer.readId());
            assertEquals("heap", buffer.readUTF());
            byte[] bytes = new byte[10];
            buffer.readFully(bytes);
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, bytes);
            // An absolute read at offset 1, where 0x12345678 was written.
            assertEquals(0x12345678, buffer.readIntAt(1));
            buffer.seek(5);
            // With an 8-byte id size, the long -2 at 5..12 reads as an id, which leaves the
            // position at 13.
            buffer.setIdSize(8);
            assertEquals(-2L, buffer.readId());
            assertEquals(13, buffer.getPosition());
        }
    }
}
