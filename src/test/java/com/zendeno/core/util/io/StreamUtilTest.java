/*
 * Copies 100,000 random bytes from one file through a ChecksumOutputStream into another, after a
 * single leading byte. It then checks that the stream's checksum equals a CRC32 over every byte
 * written and that the copy matches the source exactly.
 */
package com.zendeno.core.util.io;

import com.zendeno.agent.util.ChecksumOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StreamUtilTest {

    @Test
    void copiedFileChecksumMatchesCrc32(@TempDir Path dir) throws IOException {
        byte[] data = new byte[100_000];
        new Random(1).nextBytes(data);
        Path source = dir.resolve("source");
        Path target = dir.resolve("target");
        Files.write(source, data);

        ChecksumOutputStream checksum;
        // The checksum stream is kept in a variable so its value can still be read after
        // try-with-resources closes the chain.
        try (InputStream in = new FileInputStream(source.toFile());
             DataOutputStream out = new DataOutputStream(checksum = new ChecksumOutputStream(new FileOutputStream(target.toFile())))) {
            // one byte through write(int), the rest through the bulk write
            out.write(7);
            // copy returns the number of bytes it moved, which leaves out the leading byte written
            // before it.
            assertEquals(data.length, StreamUtil.copy(in, out));
        }
        byte[] written = Files.readAllBytes(target);
        CRC32 crc = new CRC32();
        crc.update(written);
        // Both values are cast to int, so only their low 32 bits are compared.
        assertEquals((int) crc.getValue(), (int) checksum.getChecksum());
        assertEquals(7, written[0]);
        assertArrayEquals(data, Arrays.copyOfRange(written, 1, written.length));
    }
}
