/*
 * Checks the bytes that a flagged statistics request writes for four objects from the known test
 * heap. The output is a class count, then for each class its id, total size and object count,
 * followed by the request's own int and boolean. The test decodes the output with a
 * DataInputStream in the same order.
 */
package com.zendeno.core.heapquery;

import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.comm.message.FlaggedStatisticsRequest;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import static com.zendeno.core.heapquery.TestHeap.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The per-class statistics of a set as they are sent to the agent: class id, total size, count.
 */
class AggregatedStatisticsTest {
    @TempDir
    File dir;

    @Test
    void countsAndSizesPerClassAreWrittenUnderTheClassIds() throws IOException {
        HeapReader reader = TestHeap.open(dir);
        ObjectSet set = reader.createNode(true);
        // The set holds the Nodes a and b, the String s and its char array, so three classes are
        // involved.
        for (int index : new int[]{A, B, S, CHARS}) {
            set.add(reader.getRecord(index), index);
        }
        FlaggedStatisticsRequest request = new FlaggedStatisticsRequest(1, 10, true);
        request.setSources(set, reader);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream out = new CommOutputStream(bytes);
        // With ids written as 4 bytes, each class id below is read back as a plain int.
        out.setIdSize(4);
        request.writeCustom(out, 37);
        out.flush();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        TreeMap<Integer, String> classes = new TreeMap<>();
        // Layout: a leading class count, then for each class an int id, a long total size and an
        // int count; the TreeMap sorts by id so the text comparison does not depend on write
        // order.
        for (int n = in.readInt(); n > 0; n--) {
            classes.put(in.readInt(), in.readLong() + "/" + in.readInt());
        }
        // Node 0x100 = 256 has a at 16 and b at 24, so 40 bytes in 2 objects. String 0x200 = 512
        // has s at 48. [C 0x300 = 768 has the chars at 56.
        assertEquals("{256=40/2, 512=48/1, 768=56/1}", classes.toString());
        // The 10 and the true given to the request constructor follow the classes, and nothing is
        // left after them.
        assertEquals(10, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(0, in.available());
    }
}
