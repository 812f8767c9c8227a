package com.zendeno.core.heapdump;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.v1.ProfilerHeapReader;
import com.zendeno.core.heapdump.v2.ThreadHeapReader;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;
import com.zendeno.stub.heap.DumpWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Writes small heap dumps in format 1 or 2 with the stand-in's record writers, and the class table
 * they need. offsets holds the file offset of each item record's kind byte, in order; size is the
 * size an item record gives its object.
 */
public class DumpFile {
    final boolean format2;
    final int version;
    final ObjectIndex classes = new ObjectIndexImpl();
    final List<Long> offsets = new ArrayList<>();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CommOutputStream out = new CommOutputStream(bytes);
    private final List<Long> roots = new ArrayList<>();

    public DumpFile(boolean format2, int version, int idSize) throws IOException {
        this.format2 = format2;
        this.version = version;
        out.setIdSize(idSize);
        // The id size goes into the header and onto the stream together, so every writeId below
        // has the width the reader will expect (4 or 8 in the tests).
        out.writeInt(idSize);
        // compressed oops, compressed class pointers, extended, alt, loaded
        out.write(new byte[]{0, 0, 1, 0, 0});
        out.writeId(0);
    }

    /** Adds a class to the table; fields are "name:descriptor", statics first. */
    public ClassData defineClass(long id, String name, String[] statics, String... fields) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CommOutputStream o = new CommOutputStream(buf);
        o.setIdSize(8);
        DumpWriter.writeClassData(o, id, name, null, 0, 0, 0, 0, statics, fields, 0);
        CommInputStream in = new CommInputStream(new ByteArrayInputStream(buf.toByteArray()));
        in.setIdSize(8);
        // The first byte writeClassData writes is read and dropped before readCustom.
        in.readByte();
        ClassData data = new ClassData(classes);
        data.readCustom(in, version);
        // Registered under the class id so that a reader given DumpOptions(version, classes) can
        // resolve item records that name this class id.
        classes.put(id, data);
        return data;
    }

    private void header(HeapValueType kind, long classId, long id, int size) throws IOException {
        // Taken before the header is written: the kind byte lands one byte past the current end,
        // and readRecords must report this same offset through onOffset.
        offsets.add((long) out.size() + 1);
        DumpWriter.writeItemHeader(out, kind, classId, id, size);
    }

    /**
     * A class record with one interface and one constant (neither if iface is negative); statics
     * are written in field order.
     */
    public DumpFile classRecord(long classId, long id, int size, int instanceSize, long iface, String[] sigs, Object... statics) throws IOException {
        // With a non-negative iface this writes one interface id, then a constant whose value is
        // the same id. The read test expects both to resolve to that object.
        header(HeapValueType.CONCRETE_CLASS, classId, id, size);
        out.writeId(0);
        out.writeInt(instanceSize);
        out.writeInt(iface < 0 ? 0 : 1);
        if (iface >= 0) {
            out.writeId(iface);
            out.writeBoolean(true);
            out.writeInt(3);
            out.writeId(iface);
        }
        out.writeBoolean(false);
        out.writeBoolean(true);
        // Statics go into a separate block first so that their byte length is known for the prefix
        // that format 2 writes from version 21.
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        CommOutputStream values = new CommOutputStream(block);
        values.setIdSize(out.getIdSize());
        // statics must hold at least sigs.length values, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < sigs.length; i++) {
            value(values, sigs[i], statics[i]);
        }
        // With no prefix (format 1, or format 2 below 21) the reader has to size the block from
        // the class table. The version 20 case covers that path.
        if (format2 && version >= 21) {
            out.writeInt(block.size());
        }
        out.write(block.toByteArray());
        return this;
    }

    /** An instance; in format 2 the fields are written in reverse order (sparse format). */
    public DumpFile instance(long classId, long id, int size, String[] sigs, Object... values) throws IOException {
        header(HeapValueType.INSTANCE_OF_CLASS, classId, id, size);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        CommOutputStream o = new CommOutputStream(block);
        o.setIdSize(out.getIdSize());
        // Each field is written as a one-byte value length, a short field index and the value,
        // from last field to first. The reader must place the values by index, since the tests
        // expect them in field order.
        if (format2) {
            for (int i = sigs.length - 1; i >= 0; i--) {
                ByteArrayOutputStream one = new ByteArrayOutputStream();
                CommOutputStream v = new CommOutputStream(one);
                v.setIdSize(out.getIdSize());
                value(v, sigs[i], values[i]);
                // At most 8 bytes per value, so the length always fits in one byte.
                o.writeByte(one.size());
                o.writeShort(i);
                o.write(one.toByteArray());
            }
            // A zero length ends the list. No value can be confused with it, because every value
            // is at least one byte.
            o.writeByte(0);
            out.write(block.toByteArray());
        } else {
            for (int i = 0; i < sigs.length; i++) {
                value(o, sigs[i], values[i]);
            }
            // Format 1 prefixes the whole field block with its byte length.
            out.writeBoolean(true);
            out.writeInt(block.size());
            out.write(block.toByteArray());
        }
        return this;
    }

    /** A primitive array: ints or chars; stored holds the elements present in the dump. */
    public DumpFile array(HeapValueType type, long classId, long id, int size, int length, Object stored) throws IOException {
        header(type, classId, id, size);
        if (format2) {
            out.writeInt(24);
        }
        out.writeBoolean(true);
        out.writeInt(length);
        // length may exceed the number of stored elements;
        // readsOnlyTheStoredPartOfLongPrimitiveArrays stores 10000 of 10001. Anything that is not
        // an int[] must be a String, or the cast fails.
        if (stored instanceof int[]) {
            for (int v : (int[]) stored) {
                out.writeInt(v);
            }
        } else {
            out.writeChars((String) stored);
        }
        return this;
    }

    public DumpFile objectArray(long classId, long id, int size, long... elements) throws IOException {
        header(HeapValueType.OBJECT_ARRAY, classId, id, size);
        DumpWriter.writeObjectArray(out, !format2, version, elements);
        return this;
    }

    /** A GC root; thread roots carry the thread's serial number from format 2 version 36. */
    public DumpFile root(ReferenceKind kind, long id, long thread, long serial) throws IOException {
        // The id is also kept for endRoots, which gets every root id when the dump is closed.
        DumpWriter.writeRoot(out, !format2, version, kind.getCode(), id, thread, serial);
        roots.add(id);
        return this;
    }

    /** Ends the dump, writes it to dump.hdp in dir and reads it with the reader of its format. */
    public HeapReader read(File dir) throws IOException {
        // This closes the dump, so read must come after every item and root and be called only
        // once; a second call would rewrite dump.hdp.
        DumpWriter.endRoots(out, !format2, version, roots);
        out.flush();
        File file = Files.write(new File(dir, "dump.hdp").toPath(), bytes.toByteArray()).toFile();
        // The reader takes its class table from defineClass, not from the file.
        DumpOptions options = new DumpOptions(version, classes);
        HeapReader reader = format2
                ? new ThreadHeapReader(file, null, options, 0, null, 0, dir)
                : new ProfilerHeapReader(file, null, options, 0, null, 0, dir);
        // read() returns false for a file with no header (see emptyFileHasNoHeader).
        assertTrue(reader.read());
        return reader;
    }

    /**
     * Only the first descriptor character counts. Anything besides I, J and Z, such as 'L' or '[',
     * is written as an id of the stream's id size, so v may be an Integer or a Long there.
     */
    private static void value(CommOutputStream o, String sig, Object v) throws IOException {
        switch (sig.charAt(0)) {
            case 'I':
                o.writeInt((Integer) v);
                break;
            case 'J':
                o.writeLong((Long) v);
                break;
            case 'Z':
                o.writeBoolean((Boolean) v);
                break;
            default:
                o.writeId(((Number) v).longValue());
        }
    }
}
