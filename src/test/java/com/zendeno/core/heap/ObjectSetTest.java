package com.zendeno.core.heap;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.classdump.SortOrder;
import com.zendeno.core.heapdump.DumpOptions;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.v1.ProfilerHeapReader;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Object sets and sizes over a small format-1 dump: class Node (0x100, size 40), Nodes a..d
 * (0x200..0x203, 16 bytes each) with a.next = b, b.next = c, and an Object[] e (0x400, 32 bytes)
 * holding b and d. a and e are GC roots. Retained: e 48 (e, d), Node 40, b 32 (b, c), a 16.
 */
class ObjectSetTest {
    @TempDir
    File dir;
    private HeapReader reader;

    @BeforeEach
    void readDump() throws IOException {
        ObjectIndex classes = new ObjectIndexImpl();
        classes.put(0x100, classData(0x100, "Node", "value", "I", "next", "LNode;"));
        classes.put(0x101, classData(0x101, "[Ljava.lang.Object;"));
        File file = new File(dir, "heap.hdp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(4);
            out.write(new byte[] {0, 0, 1, 0, 0});
            out.writeInt(0);
            item(out, 1, 0x100, 0x100, 40);
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0});
            int[] next = {0x201, 0x202, 0, 0};
            for (int i = 0; i < 4; i++) {
                item(out, 2, 0x100, 0x200 + i, 16);
                out.writeBoolean(true);
                out.writeInt(8);
                out.writeInt(i);
                out.writeInt(next[i]);
            }
            item(out, 3, 0x101, 0x400, 32);
            out.writeInt(2);
            out.writeInt(0x201);
            out.writeInt(0x203);
            for (int root : new int[] {0x200, 0x400}) {
                out.writeBoolean(true);
                out.write(ReferenceKind.JNI_GLOBAL.getCode());
                out.writeInt(root);
                out.writeInt(0);
            }
            out.writeBoolean(false);
        }
        reader = new ProfilerHeapReader(file, null, new DumpOptions(37, classes), 0, null, 0, dir);
        assertTrue(reader.read());
    }

    private static void item(DataOutputStream out, int kind, int classId, int id, int size) throws IOException {
        out.writeBoolean(true);
        out.write(kind);
        out.writeInt(classId);
        out.writeInt(id);
        out.writeInt(0);
        out.writeInt(size);
        out.writeInt(0);
    }

    /** A class as the agent's class list sends it; fields are name/signature pairs. */
    private static ClassData classData(int id, String name, String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream out = new CommOutputStream(bytes);
        out.setIdSize(4);
        out.writeId(id);
        out.writeUTF(name);
        out.writeBoolean(false);
        out.writeInt(0);
        out.write(new byte[12]);
        out.writeBoolean(true);
        out.writeInt(0);
        out.writeInt(fields.length / 2);
        for (String field : fields) {
            out.writeUTF(field);
        }
        out.writeInt(0);
        out.writeBoolean(false);
        CommInputStream in = new CommInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.setIdSize(4);
        ClassData classData = new ClassData();
        classData.readCustom(in, 37);
        return classData;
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
        ObjectSet all = reader.getNode(0);
        assertEquals(6, all.getSize());
        // ObjectSet counts instances and class objects together, arrays apart
        assertEquals(5, all.getClassObjectCount());
        assertEquals(40 + 4 * 16, all.getClassObjectSize());
        assertEquals(1, all.getInstanceCount());
        assertEquals(32, all.getInstanceSize());
        assertArrayEquals(new long[] {0, 5, 1}, ids(all.getObjects(true, 3, SortOrder.SHALLOW_SIZE, false)));
        assertArrayEquals(new long[] {2, 3, 4}, ids(all.getObjects(false, 3, SortOrder.SHALLOW_SIZE, false)));
        assertArrayEquals(new long[] {5, 0, 2, 1}, ids(all.getObjects(true, 4, SortOrder.RETAINED_SIZE, false)));
        assertArrayEquals(new long[] {5, 0, 2, 1}, ids(all.getLargestObjects(all.getTotalSize())));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        all.write(new DataOutputStream(bytes));
        ObjectSet copy = ObjectSet.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false, reader);
        assertEquals(0, copy.getId());
        assertEquals(6, copy.getSize());
        assertEquals(all.getTotalSize(), copy.getTotalSize());
        assertEquals(2, copy.getClasses().size());
        assertEquals(all.getClasses(), copy.getClasses());
    }

    @Test
    void deepSizeOfGroupAndRetainedSizeOfSet() throws IOException {
        ObjectSet a = reader.createNode(true);
        a.add(reader.getRecord(1), 1);
        assertEquals(3 * 16, a.getDeepSize());
        ObjectSet e = reader.createNode(true);
        e.add(reader.getRecord(5), 5);
        assertEquals(32 + 16, e.getRetainedSize());
        // e keeps d but not b, which root a reaches; c is in the set itself
        ObjectSet ec = reader.createNode(false);
        ec.add(reader.getRecord(5), 5);
        ec.add(reader.getRecord(3), 3);
        assertEquals(32 + 16 + 16, ec.getRetainedSize());
    }
}
