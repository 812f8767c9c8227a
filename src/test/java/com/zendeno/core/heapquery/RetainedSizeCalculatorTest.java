/*
 * Runs the retained size calculator on the known test heap and on a small hand-built dump. Marking
 * reachability must append the used classes Node and String as roots and leave c as the only
 * unreferenced object. Array classes absent from the dump must be synthesized and registered, and
 * retained sizes must add up object by object. A root pointing outside the dump must keep index -1
 * and hold nothing. Each test opens a fresh heap and calculator, so marks never carry over between
 * tests.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.DumpFile;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.HeapReference;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.factory.IdSetFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.zendeno.core.heapquery.TestHeap.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RetainedSizeCalculatorTest {
    @TempDir
    File dir;
    private HeapReader reader;
    private RetainedSizeCalculator calculator;

    /**
     * Opened before each test into that test's own temp dir, so every test starts from an unmarked
     * reader.
     */
    @BeforeEach
    void open() throws IOException {
        reader = TestHeap.open(dir);
        calculator = new RetainedSizeCalculator(reader);
    }

    @Test
    void reachabilityFindsTheUnreferencedObjectAndRootsUsedClasses() throws IOException {
        // The dump declares two roots, a and the class Node; after marking there are four, with
        // Node and String at positions 2 and 3.
        calculator.markReferenced();
        List roots = reader.getRoots();
        assertEquals(4, roots.size());
        assertEquals(NODE, ((HeapReference) roots.get(2)).getIndex());
        assertEquals(STRING, ((HeapReference) roots.get(3)).getIndex());

        // computeRetainedSet fills this set with the objects that no root reaches.
        IdSet unreferenced = IdSetFactory.create(4);
        ObjectSet retained = calculator.computeRetainedSet(unreferenced);
        assertEquals(1, unreferenced.size());
        assertTrue(unreferenced.contains(C));
        // Eight objects minus c leaves seven; d stays because Node.head holds it.
        assertEquals(7, retained.getSize());
        assertFalse(retained.contains(C));
        assertTrue(retained.contains(D));
        // The reader reports the same single object, c, and its class is Node.
        ObjectSet lost = reader.getUnreferencedObjects();
        assertEquals(1, lost.getSize());
        assertEquals("Node", ((ClassData) lost.getClasses().iterator().next()).getName());
    }

    @Test
    void missingArrayClassesAreSynthesisedAndRegistered() {
        // only [C is in the dump, so the object array and all primitive array classes are made up
        Map special = calculator.getSpecialClasses();
        // There are nine special classes in all. Each synthesized one carries its special type and
        // is entered in the reader's class registry under its object id.
        assertEquals(9, special.size());
        ClassData objectArray = (ClassData) special.get(HeapValueType.OBJECT_ARRAY);
        assertEquals(HeapValueType.OBJECT_ARRAY, objectArray.getSpecialType());
        assertEquals(objectArray, reader.getClassRegistry().get(objectArray.getObjectId()));
    }

    @Test
    void deepAndRetainedSizes() throws IOException {
        // c holds a, a holds b and s, s holds the chars
        assertEquals(32 + 16 + 24 + 48 + 56, calculator.sumRetainedSize(iterate(C)));
        // b is also held through the class Node (a root) and d
        ObjectSet set = reader.createNode(true);
        // With a and d both in the set, b's only holders lie inside it, so b is retained along
        // with s and the chars: 16 + 40 + 24 + 48 + 56 = 184.
        set.add(reader.getRecord(A), A);
        set.add(reader.getRecord(D), D);
        assertEquals(16 + 40 + 24 + 48 + 56, calculator.retainedSizeOf(set));
    }

    @Test
    void rootOutsideTheDumpKeepsNothingAlive() throws IOException {
        // a -> b, a JNI global; a second JNI global names an object the dump does not hold
        File other = new File(dir, "other");
        assertTrue(other.mkdir());
        DumpFile dump = new DumpFile(false, 37, 4);
        dump.defineClass(0x100, "Node", new String[0], "next:LNode;");
        HeapReader small = dump.classRecord(0x100, 0x100, 40, 16, -1, new String[0])
                .instance(0x100, 0x200, 16, new String[]{"L"}, 0x201)
                .instance(0x100, 0x201, 24, new String[]{"L"}, 0)
                .root(ReferenceKind.JNI_GLOBAL, 0x200, 0, 0)
                .root(ReferenceKind.JNI_GLOBAL, 0x300, 0, 0).read(other);
        // The second root names 0x300, which this dump lacks, so its index is -1.
        assertEquals(-1, ((HeapReference) small.getRoots().get(1)).getIndex());
        ObjectSet set = small.createNode(true);
        // The class record takes index 0, so the two Nodes are 1 and 2 in file order.
        set.add(small.getRecord(1), 1);
        set.add(small.getRecord(2), 2);
        // Both Nodes are retained, 16 + 24 = 40, and the dangling root adds nothing.
        assertEquals(16 + 24, new RetainedSizeCalculator(small).retainedSizeOf(set));
    }

    /**
     * Wraps the given ids in an IdSet and returns its iterator, the input form that
     * sumRetainedSize takes.
     */
    private static com.zendeno.core.util.collections.LongIterator iterate(long... ids) {
        IdSet set = IdSetFactory.create(4);
        for (long id : ids) {
            set.add(id);
        }
        return set.iterator();
    }
}
