package com.zendeno.core.heap;

import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.classdump.SortOrder;
import com.zendeno.core.heapdump.DumpFile;
import com.zendeno.core.heapdump.HeapReader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Object sets and sizes over a small format-1 dump: class Node (0x100, size 40), Nodes a..d
 * (0x200..0x203, 16 bytes each) with a.next = b, b.next = c, c.next = e, and an Object[] e (0x400,
 * 32 bytes) holding b and d. a and e are GC roots; a reaches e, yet e hangs from the virtual root.
 * Retained: e 48 (e, d), Node 40, b 32 (b, c), a 16.
 */
class ObjectSetTest {
    @TempDir
    File dir;
    private HeapReader reader;

    @BeforeEach
    void readDump() throws IOException {
        DumpFile dump = new DumpFile(false, 37, 4);
        dump.defineClass(0x100, "Node", new String[0], "value:I", "next:LNode;");
        dump.defineClass(0x101, "[Ljava.lang.Object;", new String[0]);
        dump.classRecord(0x100, 0x100, 40, 16, -1, new String[0]);
        // Next fields: a to b, b to c, c to e (0x400), d to none.
        int[] next = {0x201, 0x202, 0x400, 0};
        for (int i = 0; i < 4; i++) {
            dump.instance(0x100, 0x200 + i, 16, new String[]{"I", "L"}, i, next[i]);
        }
        // e (0x400) holds b (0x201) and d (0x203).
        reader = dump.objectArray(0x101, 0x400, 32, 0x201, 0x203)
                .root(ReferenceKind.JNI_GLOBAL, 0x200, 0, 0)
                .root(ReferenceKind.JNI_GLOBAL, 0x400, 0, 0).read(dir);
    }

    private static long[] ids(List objects) {
        long[] ids = new long[objects.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((HeapItemDump) objects.get(i)).getId();
        }
        return ids;
    }

    @Test
    void wholeHeapIsSetZeroWithPagesLargestObjectsAndPersistence() throws IOException {
        // Record ids: 0 is Node's class object, 1 to 4 are a to d, 5 is e.
        ObjectSet all = reader.getNode(0);
        // 6 is Node's class object, four Nodes and e.
        assertEquals(6, all.getSize());
        // ObjectSet counts instances and class objects together, arrays apart
        assertEquals(5, all.getClassObjectCount());
        // 40 + 4 * 16 = 104.
        assertEquals(40 + 4 * 16, all.getClassObjectSize());
        assertEquals(1, all.getInstanceCount());
        assertEquals(32, all.getInstanceSize());
        assertArrayEquals(new long[] {0, 5, 1}, ids(all.getObjects(true, 3, SortOrder.SHALLOW_SIZE, false)));
        assertArrayEquals(new long[] {2, 3, 4}, ids(all.getObjects(false, 3, SortOrder.SHALLOW_SIZE, false)));
        // By retained size: e 48, Node 40, b 32, a 16.
        assertArrayEquals(new long[] {5, 0, 2, 1}, ids(all.getObjects(true, 4, SortOrder.RETAINED_SIZE, false)));
        // Asking for the total size gives the same four in the same order.
        assertArrayEquals(new long[] {5, 0, 2, 1}, ids(all.getLargestObjects(all.getTotalSize())));

        ObjectSet copy = writeAndRead(all);
        assertEquals(0, copy.getId());
        assertEquals(6, copy.getSize());
        assertEquals(all.getTotalSize(), copy.getTotalSize());
        // The classes are Node and Object[].
        assertEquals(2, copy.getClasses().size());
        assertEquals(all.getClasses(), copy.getClasses());
        assertTrue(copy.containsClassObjects());

        // a set of its own holding the class object of Node
        ObjectSet node = reader.createNode(true);
        // Record 0 is Node's class object.
        node.add(reader.getRecord(0), 0);
        assertEquals(1, node.getClassObjects().size());
        assertEquals(node.getClassObjects(), writeAndRead(node).getClassObjects());
    }

    private ObjectSet writeAndRead(ObjectSet set) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        set.write(new DataOutputStream(bytes));
        return ObjectSet.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false, reader);
    }

    @Test
    void retainedSizeOfOneObjectIsWhatItDominates() throws IOException {
        // e keeps d but not b, which root a reaches
        ObjectSet e = reader.createNode(true);
        e.add(reader.getRecord(5), 5);
        // e (32) plus d (16); b is excluded because root a reaches it.
        assertEquals(32 + 16, e.getRetainedSize());
    }
}
