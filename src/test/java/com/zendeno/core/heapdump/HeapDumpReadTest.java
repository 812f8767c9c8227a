/*
 * Builds small dumps with DumpFile, reads them with the reader for their format, and checks record
 * offsets, roots, field, static and element values, strings, and saved class dumps. open() writes
 * one fixed heap: class records for Foo (0x1000) and String (0x1001), Foo instances 0x2000 ->
 * 0x2001, a String 0x3000 over the char array 0x3001, an int array 0x3002, an object array 0x3003
 * holding 0x2000 and 0x3000, and two roots. Object references come back as internal ids from
 * toInternalId, and null references come back as -1L.
 */
package com.zendeno.core.heapdump;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.ArrayDump;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.IntRecord;
import com.zendeno.core.classdump.ObjectId;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.v1.HeapRecordReaders;
import com.zendeno.core.heapdump.v1.ProfilerHeapReader;
import com.zendeno.core.heapdump.v2.ThreadRecordReaders;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Dumps of both formats, read with ProfilerHeapReader (format 1) and
 * ThreadHeapReader (format 2).
 */
class HeapDumpReadTest {
    /**
     * Each entry is "name:descriptor"; sigs() cuts them down to descriptors for the record
     * writers.
     */
    static final String[] FOO_STATICS = {"count:I", "ref:Ljava/lang/Object;"};
    static final String[] FOO_FIELDS = {"x:I", "next:LFoo;"};
    static final String[] STRING_FIELDS = {"value:[C", "offset:I", "count:I"};

    @TempDir
    File dir;

    private DumpFile dump;
    private ClassData foo;

    /**
     * The DumpFile and Foo's class data are kept in fields, so tests can compare against
     * dump.offsets and look up Foo's class dump.
     */
    private HeapReader open(boolean format2, int version, int idSize) throws IOException {
        dump = new DumpFile(format2, version, idSize);
        foo = dump.defineClass(0x100, "Foo", FOO_STATICS, FOO_FIELDS);
        dump.defineClass(0x200, "java.lang.String", new String[0], STRING_FIELDS);
        dump.defineClass(0x101, "[I", new String[0]);
        dump.defineClass(0x102, "[C", new String[0]);
        dump.defineClass(0x103, "[Ljava.lang.Object;", new String[0]);
        // Foo's class record names 0x1001 as both its interface and its constant, and sets count =
        // 5 and ref = 0x2000; String's class record names 0x1000.
        return dump.classRecord(0x100, 0x1000, 16, 16, 0x1001, sigs(FOO_STATICS), 5, 0x2000L)
                .classRecord(0x200, 0x1001, 16, 16, 0x1000, new String[0])
                .instance(0x100, 0x2000, 0, sigs(FOO_FIELDS), 7, 0x2001L)
                .instance(0x100, 0x2001, 0, sigs(FOO_FIELDS), 8, 0L)
                .instance(0x200, 0x3000, 0, sigs(STRING_FIELDS), 0x3001L, 0, 2)
                .array(HeapValueType.CHAR_ARRAY, 0x102, 0x3001, 24, 2, "hi")
                .array(HeapValueType.INT_ARRAY, 0x101, 0x3002, 24, 2, new int[]{10, 20})
                .objectArray(0x103, 0x3003, 24, 0x2000, 0x3000)
                .root(ReferenceKind.JNI_GLOBAL, 0x2000, 0, 0)
                .root(ReferenceKind.JAVA_FRAME, 0x3003, 0x55, 0).read(dir);
    }

    private static String[] sigs(String[] fields) {
        return Arrays.stream(fields).map(f -> f.substring(f.indexOf(':') + 1)).toArray(String[]::new);
    }

    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    /**
     * Covers format 1 with both id sizes, and format 2 below and above version 21, the version
     * from which DumpFile writes a length before the static block.
     */
    @ParameterizedTest
    @CsvSource({"false, 37, 4", "false, 37, 8", "true, 20, 8", "true, 35, 4"})
    void readsHeaderRecordsAndRootsWithOffsets(boolean format2, int version, int idSize) throws IOException {
        HeapReader reader = open(format2, version, idSize);
        assertEquals(idSize, reader.getStream().getIdSize());
        assertTrue(reader.hasExtendedInfo());
        // Two class records, three instances and three arrays make 8.
        assertEquals(8, reader.getObjectCount());

        // a second pass reports every item at the offset of its record
        List<Long> offsets = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        // The sink gets one onOffset for each item record, and gets the roots through onReference
        // after all records, as the expected list shows.
        reader.readRecords(new RecordSink() {
            public void onReference(HeapReference reference) {
                items.add(reference.getKind());
            }

            public void onOffset(long offset) {
                offsets.add(offset);
            }

            public void onRecord(HeapItemDump item, boolean reread) {
                items.add(item.getType() + " " + Long.toHexString(item.getId()));
            }
        }, null);
        // dump.offsets holds the offset of each item's kind byte in write order, so equality
        // checks both the count and the order.
        assertEquals(dump.offsets, offsets);
        assertEquals(list("CONCRETE_CLASS 1000", "CONCRETE_CLASS 1001", "INSTANCE_OF_CLASS 2000", "INSTANCE_OF_CLASS 2001",
                "INSTANCE_OF_CLASS 3000", "CHAR_ARRAY 3001", "INT_ARRAY 3002", "OBJECT_ARRAY 3003",
                ReferenceKind.JNI_GLOBAL, ReferenceKind.JAVA_FRAME), items);

        // re-read one item at its offset
        reader.getStream().seek(offsets.get(6));
        // The seventh offset is that of the int array 0x3002; readObject decodes that single
        // record, and its elements come back as the references.
        HeapItemDump item = (format2 ? new ThreadRecordReaders() : new HeapRecordReaders()).readObject(reader, null, null, true);
        assertEquals(0x3002, item.getId());
        assertEquals(list(10, 20), item.getReferences());

        List<HeapReference> roots = reader.getRoots();
        assertEquals(ReferenceKind.JNI_GLOBAL, roots.get(0).getKind());
        // Root indexes are internal ids, not the ids written in the dump.
        assertEquals(reader.toInternalId(0x2000), roots.get(0).getIndex());
        assertEquals(ReferenceKind.JAVA_FRAME, roots.get(1).getKind());
        assertEquals(reader.toInternalId(0x3003), roots.get(1).getIndex());
    }

    @ParameterizedTest
    @CsvSource({"false, 37, 4", "true, 20, 8", "true, 35, 4"})
    void readsFieldStaticAndElementValuesAndStrings(boolean format2, int version, int idSize) throws IOException {
        HeapReader reader = open(format2, version, idSize);
        // Internal ids follow record order, so a + 1 is 0x2001.
        int a = (int) reader.toInternalId(0x2000);
        assertEquals(list(7, (long) reader.toInternalId(0x2001)), reader.getHeapItem(a, false).getReferences());
        // 0x2001.next was written as 0 and reads as -1L; with only that null reference, the item
        // has no outgoing references.
        assertEquals(list(8, -1L), reader.getHeapItem(a + 1, false).getReferences());
        assertTrue(reader.getHeapItem(a, false).hasOutgoingReferences());
        assertFalse(reader.getHeapItem(a + 1, false).hasOutgoingReferences());

        ClassDump fooDump = (ClassDump) reader.getClassDumps().get(foo);
        // The statics read as count 5 and as ref 0x2000 translated to a.
        assertEquals(list(5, (long) a), fooDump.getReferences());
        // The constant and the interface of Foo's class record both resolve to the String class
        // record 0x1001.
        IntRecord constant = (IntRecord) fooDump.getStaticRefs().get(0);
        assertEquals(reader.toInternalId(0x1001), (long) constant.getId());
        assertEquals(reader.toInternalId(0x1001), (long) ((ObjectId) fooDump.getInstanceRefs().get(0)).getId());

        HeapItemDump array = reader.getHeapItem((int) reader.toInternalId(0x3003), false);
        assertEquals(list((long) a, reader.toInternalId(0x3000)), array.getReferences());

        HeapItemDump string = reader.getHeapItem((int) reader.toInternalId(0x3000), false);
        assertTrue(string.isString());
        ArrayDump chars = (ArrayDump) reader.getHeapItem(((Long) string.getReferences().get(0)).intValue(), false);
        // The String's references are value, offset and count; reading count = 2 chars from the
        // array gives "hi".
        assertEquals("hi", new String(chars.readChars(0, (Integer) string.getReferences().get(2))));
    }

    @Test
    void classDumpWithUnsetStaticsIsExpandedSearchedAndSavedReadably() throws IOException {
        HeapReader reader = open(false, 37, 4);
        ClassDump fooDump = (ClassDump) reader.getClassDumps().get(foo);
        // both statics unset: the int count and the Object ref
        fooDump.getReferences().set(0, null);
        fooDump.getReferences().set(1, null);
        // With both statics nulled, 0x1001 is still named twice by the class record, as interface
        // and as constant, and two keys come back.
        assertTrue(fooDump.canExpand());
        List keys = new ArrayList();
        fooDump.addReferencesTo(reader.toInternalId(0x1001), keys);
        assertEquals(2, keys.size());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream out = new CommOutputStream(bytes);
        // writeDump and the ClassDump constructor must round-trip at version 37: the unset int
        // stays null, the unset reference becomes -1L, and available() of 0 shows the constructor
        // consumed every written byte.
        fooDump.writeDump(reader, out);
        out.flush();
        CommInputStream in = new CommInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ClassDump saved = new ClassDump(reader.getClassRegistry(), reader, in, 37);
        assertEquals(Arrays.asList(null, -1L), saved.getReferences());
        assertEquals(0, in.available());
    }

    @Test
    void readsOnlyTheStoredPartOfLongPrimitiveArrays() throws IOException {
        dump = new DumpFile(false, 37, 4);
        dump.defineClass(0x101, "[I", new String[0]);
        // Only 10000 of 10001 elements are stored; the reader returns just those, and the next
        // record, whose one element is 3, still reads correctly.
        int[] stored = new int[10000];
        stored[9999] = 42;
        HeapReader reader = dump.array(HeapValueType.INT_ARRAY, 0x101, 0x3002, 24, 10001, stored)
                .array(HeapValueType.INT_ARRAY, 0x101, 0x3003, 24, 1, new int[]{3}).read(dir);
        // With no class records, the two arrays get internal ids 0 and 1.
        List values = reader.getHeapItem(0, false).getReferences();
        assertEquals(10000, values.size());
        assertEquals(42, values.get(9999));
        assertEquals(list(3), reader.getHeapItem(1, false).getReferences());
    }

    @Test
    void skipsStaticBlockOfUnexpectedSize() throws IOException {
        // For format 2 at version 35, DumpFile writes the static block's length first; here the
        // block holds only the int, while Foo declares two statics.
        dump = new DumpFile(true, 35, 4);
        foo = dump.defineClass(0x100, "Foo", FOO_STATICS, FOO_FIELDS);
        // one static value too few: the block is skipped, object slots get PLACEHOLDER
        HeapReader reader = dump.classRecord(0x100, 0x1000, 16, 16, 0, new String[]{"I"}, 5)
                .instance(0x100, 0x2000, 0, sigs(FOO_FIELDS), 7, 0L).read(dir);
        ClassDump fooDump = (ClassDump) reader.getClassDumps().get(foo);
        assertEquals(Arrays.asList(null, -1L), fooDump.getReferences());
        // The class record takes internal id 0, so the instance is 1; its null next reads as -1L.
        assertEquals(list(7, -1L), reader.getHeapItem(1, false).getReferences());
    }

    @Test
    void emptyFileHasNoHeader() throws IOException {
        File file = new File(dir, "empty.hdp");
        assertTrue(file.createNewFile());
        // An empty file makes read() return false; these options carry no class table.
        assertFalse(new ProfilerHeapReader(file, null, new DumpOptions(37, null), 0, null, 0, dir).read());
    }
}
