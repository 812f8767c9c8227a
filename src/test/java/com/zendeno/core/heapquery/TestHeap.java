package com.zendeno.core.heapquery;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.DumpOptions;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.v1.ProfilerHeapReader;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small format-1 dump whose answers are known. Class Node (0x100; static head; fields next,
 * value, name) and java.lang.String (0x200); Nodes a, b, c, d (16, 24, 32, 40 bytes) with
 * a.next = b, c.next = a, d.next = b, Node.head = d, values 1, 5, 9, 7; a.name = s, a String (48
 * bytes) over the char[] "hi" (56 bytes). Roots: a (JNI global) and the class Node (sticky).
 * c is unreachable. Indexes follow file order: Node 0, String 1, a 2, b 3, c 4, d 5, s 6, chars 7.
 */
public class TestHeap {
    public static final int NODE = 0, STRING = 1, A = 2, B = 3, C = 4, D = 5, S = 6, CHARS = 7;
    public static final long NODE_ID = 0x100;

    public static HeapReader open(File dir) throws IOException {
        ObjectIndex classes = new ObjectIndexImpl();
        classes.put(0x100, classData(0x100, "Node", new String[]{"head", "LNode;"},
            "next", "LNode;", "value", "I", "name", "Ljava/lang/String;"));
        classes.put(0x200, classData(0x200, "java.lang.String", new String[0], "value", "[C", "offset", "I", "count", "I"));
        classes.put(0x300, classData(0x300, "[C", new String[0]));
        File file = new File(dir, "heap.hdp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(4);
            out.write(new byte[]{0, 0, 1, 0, 0});
            out.writeInt(0);
            classRecord(out, 0x100, 16, 0x2003);
            classRecord(out, 0x200, 24);
            int[][] nodes = {{0x2000, 16, 0x2001, 1, 0x3000}, {0x2001, 24, 0, 5, 0}, {0x2002, 32, 0x2000, 9, 0}, {0x2003, 40, 0x2001, 7, 0}};
            for (int[] node : nodes) {
                instance(out, 0x100, node[0], node[1], node[2], node[3], node[4]);
            }
            instance(out, 0x200, 0x3000, 48, 0x3001, 0, 2);
            item(out, 6, 0x300, 0x3001, 56);
            out.writeBoolean(true);
            out.writeInt(2);
            out.writeChars("hi");
            root(out, ReferenceKind.JNI_GLOBAL, 0x2000);
            root(out, ReferenceKind.STICKY_CLASS, 0x100);
            out.writeBoolean(false);
        }
        HeapReader reader = new ProfilerHeapReader(file, null, new DumpOptions(37, classes), 0, null, 0, dir);
        reader.read();
        return reader;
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

    /** A class object whose id is its class id; no interfaces, constants or loader. */
    private static void classRecord(DataOutputStream out, int id, int instanceSize, int... statics) throws IOException {
        item(out, 1, id, id, 40);
        out.writeInt(0);
        out.writeInt(instanceSize);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeBoolean(true);
        for (int value : statics) {
            out.writeInt(value);
        }
    }

    private static void instance(DataOutputStream out, int classId, int id, int size, int... fields) throws IOException {
        item(out, 2, classId, id, size);
        out.writeBoolean(true);
        out.writeInt(4 * fields.length);
        for (int value : fields) {
            out.writeInt(value);
        }
    }

    private static void root(DataOutputStream out, ReferenceKind kind, int id) throws IOException {
        out.writeBoolean(true);
        out.write(kind.getCode());
        out.writeInt(id);
        out.writeInt(0);
    }

    /** A class as the agent's class list sends it; fields are name/signature pairs. */
    private static ClassData classData(int id, String name, String[] statics, String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream out = new CommOutputStream(bytes);
        out.setIdSize(4);
        out.writeId(id);
        out.writeUTF(name);
        out.writeBoolean(false);
        out.writeInt(0);
        out.write(new byte[12]);
        out.writeBoolean(true);
        out.writeInt(statics.length / 2);
        for (String part : statics) {
            out.writeUTF(part);
        }
        out.writeInt(fields.length / 2);
        for (String part : fields) {
            out.writeUTF(part);
        }
        out.writeInt(0);
        out.writeBoolean(false);
        CommInputStream in = new CommInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.setIdSize(4);
        ClassData classData = new ClassData();
        classData.readCustom(in, 37);
        return classData;
    }
}
