package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.DumpFile;
import com.zendeno.core.heapdump.HeapReader;

import java.io.File;
import java.io.IOException;

/**
 * A small format-1 dump whose answers are known. Class Node (0x100; statics head, count 4; fields
 * next, value, name) and java.lang.String (0x200); Nodes a, b, c, d (16, 24, 32, 40 bytes) with
 * a.next = b, c.next = a, d.next = b, Node.head = d, values 1, 5, 9, 7; a.name = s, a String (48
 * bytes) over the char[] "hi" (56 bytes). Roots: a (JNI global) and the class Node (sticky).
 * c is unreachable. Indexes follow file order: Node 0, String 1, a 2, b 3, c 4, d 5, s 6, chars 7.
 */
public class TestHeap {
    public static final int NODE = 0, STRING = 1, A = 2, B = 3, C = 4, D = 5, S = 6, CHARS = 7;
    public static final long NODE_ID = 0x100;

    public static HeapReader open(File dir) throws IOException {
        DumpFile dump = new DumpFile(false, 37, 4);
        // Statics come in the first array, instance fields after it; the order of the instance
        // fields fixes the slot numbers the tests use.
        dump.defineClass(0x100, "Node", new String[]{"head:LNode;", "count:I"}, "next:LNode;", "value:I", "name:Ljava/lang/String;");
        dump.defineClass(0x200, "java.lang.String", new String[0], "value:[C", "offset:I", "count:I");
        dump.defineClass(0x300, "[C", new String[0]);
        // Node's statics in order: head = 0x2003, which is d, and count = 4.
        dump.classRecord(0x100, 0x100, 40, 16, -1, new String[]{"L", "I"}, 0x2003, 4)
                .classRecord(0x200, 0x200, 40, 24, -1, new String[0]);
        // Each row: id, size, next, value, name; 0 is null.
        int[][] nodes = {{0x2000, 16, 0x2001, 1, 0x3000}, {0x2001, 24, 0, 5, 0}, {0x2002, 32, 0x2000, 9, 0}, {0x2003, 40, 0x2001, 7, 0}};
        for (int[] node : nodes) {
            dump.instance(0x100, node[0], node[1], new String[]{"L", "I", "L"}, node[2], node[3], node[4]);
        }
        // s points at the chars 0x3001 with offset 0 and count 2, covering the whole "hi".
        return dump.instance(0x200, 0x3000, 48, new String[]{"L", "I", "I"}, 0x3001, 0, 2)
                .array(HeapValueType.CHAR_ARRAY, 0x300, 0x3001, 56, 2, "hi")
                .root(ReferenceKind.JNI_GLOBAL, 0x2000, 0, 0)
                .root(ReferenceKind.STICKY_CLASS, 0x100, 0, 0).read(dir);
    }
}
