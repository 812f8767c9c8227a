/*
 * Writes two id requests and a tracking request with one id size and offset, then reads the bytes
 * back with a stream set up the same way and checks each value in order, ending at end of stream.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RequestEncodingTest {

    private static final long OFFSET = 0x7_0000_0000L;

    /**
     * Requests written with the negotiated id size and offset read back to the same ids; a
     * buffered request's payload takes over the outer stream's encoding.
     */
    @ParameterizedTest
    @ValueSource(ints = {4, 8})
    void requestIdsRoundTrip(int idSize) throws IOException {
        long id = OFFSET + 0xFFFF_FFF0L;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream out = new CommOutputStream(bytes);
        out.setIdSize(idSize);
        out.setOffset(OFFSET);

        // Each request is written with the same version number, 37; the second request checks that
        // an id of 0 comes back as 0 under the offset.
        new IdRequest(id).writeCustom(out, 37);
        new IdRequest(0).writeCustom(out, 37);
        new TrackingRequest("t", o -> o.writeId(id + 1), true).writeCustom(out, 37);
        out.writeCompactLong(Long.MAX_VALUE - 5);

        CommInputStream in = new CommInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.setIdSize(idSize);
        in.setOffset(OFFSET);
        assertEquals(id, in.readId());
        assertEquals(0, in.readId());
        // The tracking request's payload is read as a length first: 3 bytes for "t" with its
        // two-byte length, 1 for the boolean and idSize for the id, so 8 or 12.
        assertEquals(3 + 1 + idSize, in.readInt());
        assertEquals("t", in.readUTF());
        assertEquals(true, in.readBoolean());
        assertEquals(id + 1, in.readId());
        assertEquals(Long.MAX_VALUE - 5, in.readCompactLong());
        // -1 shows that nothing was left unread after the compact long.
        assertEquals(-1, in.read());
    }
}
