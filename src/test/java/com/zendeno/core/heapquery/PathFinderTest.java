package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.PathEntry;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.comm.data.PathResult;
import com.zendeno.core.comm.message.CounterSnapshot;
import com.zendeno.core.heapdump.DumpFile;
import com.zendeno.core.heapdump.HeapReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.zendeno.core.heapquery.TestHeap.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PathFinderTest {
    @TempDir
    File dir;

    /** Each hop as holder index, reference kind, referenced index; from the end of the path back. */
    private static String hops(PathResult result) {
        StringBuilder text = new StringBuilder();
        for (Object o : result.getPath()) {
            PathEntry entry = (PathEntry) o;
            text.append(entry.getKey().getHolder().getId()).append(' ').append(entry.getKey().getKey().getKind())
                .append(' ').append(entry.getHolder().getId()).append(';');
        }
        return text.toString();
    }

    /**
     * from and to are reader indexes, as numbered in TestHeap.
     */
    private static PathResult find(HeapReader reader, int from, int to, boolean forward, boolean backward,
                                   boolean undirected, boolean staticOnly) throws IOException {
        return PathFinder.findPaths(reader, new CounterSnapshot(1, from, to, forward, backward, undirected, false, staticOnly));
    }

    @Test
    void pathsForwardBackwardUndirectedAndThroughStaticFields() throws IOException {
        HeapReader reader = TestHeap.open(dir);
        String field = ReferenceKind.INSTANCE_FIELD.toString();
        // Forward from c to b is c -> a -> b, printed end first, so the hop into b comes before
        // the hop into a.
        assertEquals(A + " " + field + " " + B + ";" + C + " " + field + " " + A + ";", hops(find(reader, C, B, true, false, false, false)));
        // b holds nothing, so only the search from the second object finds c -> a -> b
        assertNull(find(reader, B, C, true, false, false, false).getPath());
        // The backward search from b to c yields the same hops as the forward one from c.
        assertEquals(A + " " + field + " " + B + ";" + C + " " + field + " " + A + ";", hops(find(reader, B, C, false, true, false, false)));
        // undirected: b is reached from a, which is reached from c
        assertEquals(C + " " + field + " " + A + ";" + A + " " + field + " " + B + ";", hops(find(reader, B, C, false, false, true, false)));
        // static fields only: the class Node holds d in head, d holds b
        assertEquals(D + " " + field + " " + B + ";" + NODE + " " + ReferenceKind.STATIC_FIELD + " " + D + ";",
            hops(find(reader, NODE, B, true, false, false, true)));

        // x reaches t through q -> r -> s (first field) and through p (second field): the short way wins
        File other = new File(dir, "other");
        assertTrue(other.mkdir());
        DumpFile dump = new DumpFile(false, 37, 4);
        dump.defineClass(0x100, "Pair", new String[0], "first:LPair;", "second:LPair;");
        dump.classRecord(0x100, 0x100, 40, 16, -1, new String[0]);
        // Rows are object id, first, second, with 0 for null: x is 0x200, q, r, s are
        // 0x201..0x203, p is 0x204 and t is 0x205.
        long[][] pairs = {{0x200, 0x201, 0x204}, {0x201, 0x202, 0}, {0x202, 0x203, 0}, {0x203, 0x205, 0}, {0x204, 0x205, 0}, {0x205, 0, 0}};
        for (long[] pair : pairs) {
            dump.instance(0x100, pair[0], 16, new String[]{"L", "L"}, pair[1], pair[2]);
        }
        // The class record takes index 0, so 1 is x and 6 is t; two hops through p against four
        // through q, r and s.
        assertEquals(2, find(dump.read(other), 1, 6, true, false, false, false).getPath().size());
    }
}
