/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub.heap;

import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.stub.AgentSession;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Writes an {@link ObjectGraph} as the agent's heap-dump file, and the records of the dump format
 * and of the class block. Ids are the session's object ids. Format 2 (JVMTI) carries no primitive
 * values: the reader fetches them from the live VM. Format 1 (JVMPI) carries them all, and writes
 * String as the VMs that write it have it (char[] value, int offset, int count). A class loader
 * holds the classes it defined (field {@link #HELD}), so that every class is reachable.
 * Shallow sizes are estimated from the field lists and array lengths (16-byte header, 8-byte
 * alignment); heap offsets and depths are not known to the stand-in and are written as 0, and no
 * constant-pool entries are written.
 */
public final class DumpWriter
{
    /** Primitive array elements the readers keep; more are not written. */
    private static final int MAX_PRIMITIVE_ELEMENTS = 10000;
    /** String's instance fields in format 1. */
    private static final String[] OLD_STRING = {"value:[C", "offset:I", "count:I"};
    /** The field of java.lang.ClassLoader that holds the classes of a loader. */
    private static final String HELD = "classes:[Ljava/lang/Class;";

    private final AgentSession session;
    private final boolean format1;
    private final int version;
    private final int idSize;
    private CommOutputStream out;
    private Set<Class<?>> classes;

    private DumpWriter(AgentSession session, boolean format1)
    {
        this.session = session;
        this.format1 = format1;
        this.version = session.getProtocolVersion();
        this.idSize = session.getIdSize();
    }

    /** Writes the dump file of a graph; format 1 for a JVMPI VM, else format 2. */
    static void write(AgentSession session, ObjectGraph graph, boolean format1, File file) throws IOException
    {
        DumpWriter writer = new DumpWriter(session, format1);
        try (CommOutputStream out = new CommOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.setIdSize(writer.idSize);
            writer.out = out;
            writer.write(graph);
        }
    }

    private void write(ObjectGraph graph) throws IOException
    {
        // header: id size, compressed oops, compressed class pointers (the ids are not pointers),
        // primitive values present, alt flag, loaded, root id
        out.writeInt(idSize);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(format1);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeId(0);
        // the arrays this writer adds: the classes a loader holds, and the chars of a format-1 String
        classes = graph.classes;
        classes.add(Class[].class);
        classes.add(char[].class);
        for (Class<?> type : classes) {
            writeClass(type);
        }
        // a format-1 String holds a char[]: its byte[] is not in the dump
        Set<Object> skipped = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object object : graph.objects) {
            if (format1 && object instanceof String) {
                for (Field field : ObjectGraph.instanceFields(String.class)) {
                    if (field.getName().equals("value")) {
                        skipped.add(ObjectGraph.read(field, object));
                    }
                }
            }
        }
        for (Object object : graph.objects) {
            if (skipped.contains(object)) {
                continue;
            }
            if (object.getClass().isArray()) {
                writeArray(object);
            } else {
                writeInstance(object);
            }
        }
        List<Long> ids = new ArrayList<>();
        for (ObjectGraph.Root root : graph.roots) {
            // a thread's frames name the thread by its id in the thread descriptions
            writeRoot(out, format1, version, root.kind, id(root.object), id(root.thread), id(root.thread));
            ids.add(id(root.object));
        }
        endRoots(out, format1, version, ids);
    }

    private long id(Object object)
    {
        return session.objectId(object);
    }

    /** An item record's header: true, byte kind, id class, id object, id heap offset (0), int size, int depth (0). */
    public static void writeItemHeader(CommOutputStream out, HeapValueType kind, long classId, long objectId, int size)
            throws IOException
    {
        out.writeBoolean(true);
        out.write(kind.getCode());
        out.writeId(classId);
        out.writeId(objectId);
        out.writeId(0);
        out.writeInt(size);
        out.writeInt(0);
    }

    /**
     * The elements of an object array record: format 1 int n, n ids; format 2 from version 31 int n,
     * n x (int 1, id), int 0, before that {true, id}* false.
     */
    public static void writeObjectArray(CommOutputStream out, boolean format1, int version, long[] elements)
            throws IOException
    {
        if (format1 || version >= 31) {
            out.writeInt(elements.length);
        }
        for (long element : elements) {
            if (!format1) {
                if (version >= 31) {
                    out.writeInt(1);
                } else {
                    out.writeBoolean(true);
                }
            }
            out.writeId(element);
        }
        if (!format1) {
            if (version >= 31) {
                out.writeInt(0);
            } else {
                out.writeBoolean(false);
            }
        }
    }

    /**
     * A GC root: true, byte kind, id object, then id thread and long thread serial number for the
     * frame and JNI-local roots of format 2 from version 36, else id 0.
     */
    public static void writeRoot(CommOutputStream out, boolean format1, int version, int kind, long id, long thread, long serial)
            throws IOException
    {
        out.writeBoolean(true);
        out.write(kind);
        out.writeId(id);
        if (!format1 && version >= 36 && (kind == ReferenceKind.JAVA_FRAME.getCode() || kind == ReferenceKind.JNI_LOCAL.getCode())) {
            out.writeId(thread);
            out.writeLong(serial);
        } else {
            out.writeId(0);
        }
    }

    /** Ends the roots; format 2 from version 36 adds the root-pair trailer: the roots name their objects by heap id. */
    public static void endRoots(CommOutputStream out, boolean format1, int version, List<Long> ids) throws IOException
    {
        out.writeBoolean(false);
        if (!format1 && version >= 36) {
            for (Long id : ids) {
                out.writeBoolean(true);
                out.writeId(id);
                out.writeId(id);
            }
            out.writeBoolean(false);
        }
    }

    /** The bytes of a field or element by its type descriptor: an object is an id. */
    private int sizeOf(String descriptor)
    {
        int kind = "ZBSCIFJD".indexOf(descriptor.charAt(0));
        return kind < 0 ? idSize : 1 << (kind / 2);
    }

    /** The estimated shallow size of an instance of a class, before alignment. */
    private long instanceSize(Class<?> type)
    {
        long size = 16;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (String field : ownFields(c, format1)) {
                size += sizeOf(field.substring(field.indexOf(':') + 1));
            }
        }
        return size;
    }

    private static int aligned(long size)
    {
        return (int)((size + 7) & ~7L);
    }

    private void writeClass(Class<?> type) throws IOException
    {
        Field[] fields = ObjectGraph.staticFields(type);
        List<Object> values = new ArrayList<>();
        boolean readable = true;
        for (Field field : fields) {
            Object value = ObjectGraph.read(field, null);
            readable &= value != ObjectGraph.UNREADABLE;
            values.add(value);
        }
        if (!readable && format1) {
            // format 1 has no way to leave the static values out
            return;
        }
        long staticSize = instanceSize(Class.class);
        for (Field field : fields) {
            staticSize += sizeOf(AgentSession.descriptor(field.getType()));
        }
        writeItemHeader(out, HeapValueType.CONCRETE_CLASS, id(type), id(type), aligned(staticSize));
        out.writeId(id(type.getClassLoader()));
        out.writeInt(type.isArray() || type.isInterface() ? 0 : aligned(instanceSize(type)));
        Class<?>[] interfaces = type.getInterfaces();
        out.writeInt(interfaces.length);
        for (Class<?> itf : interfaces) {
            out.writeId(id(itf));
        }
        // no constants
        out.writeBoolean(false);
        out.writeBoolean(format1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream block = session.newBuffer(bytes);
        if (readable) {
            for (int i = 0; i < fields.length; i++) {
                if (format1 || !fields[i].getType().isPrimitive()) {
                    writeValue(session, block, fields[i].getType(), values.get(i));
                }
            }
        }
        if (!format1 && version >= 21) {
            // size 0 for unreadable values: the reader skips the block and marks them unknown
            out.writeInt(bytes.size());
        }
        out.write(bytes.toByteArray());
    }

    private void writeInstance(Object object) throws IOException
    {
        List<Class<?>> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Object added = null;
        if (format1 && object instanceof String) {
            added = ((String)object).toCharArray();
            Collections.addAll(types, char[].class, int.class, int.class);
            Collections.addAll(values, added, 0, ((String)object).length());
        } else {
            for (Field field : ObjectGraph.instanceFields(object.getClass())) {
                types.add(field.getType());
                values.add(ObjectGraph.read(field, object));
            }
        }
        if (object instanceof ClassLoader) {
            List<Class<?>> defined = new ArrayList<>();
            for (Class<?> type : classes) {
                if (type.getClassLoader() == object) {
                    defined.add(type);
                }
            }
            added = defined.toArray(new Class<?>[0]);
            types.add(Class[].class);
            values.add(added);
        }
        writeItemHeader(out, HeapValueType.INSTANCE_OF_CLASS, id(object.getClass()), id(object), aligned(instanceSize(object.getClass())));
        if (format1) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CommOutputStream block = session.newBuffer(bytes);
            for (int i = 0; i < types.size(); i++) {
                writeValue(session, block, types.get(i), values.get(i));
            }
            out.writeBoolean(true);
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
        } else {
            // sparse: the non-null object fields by their index in the field list
            for (int i = 0; i < types.size(); i++) {
                if (!types.get(i).isPrimitive() && values.get(i) != null) {
                    out.write(idSize);
                    out.writeShort(i);
                    out.writeId(id(values.get(i)));
                }
            }
            out.write(0);
        }
        if (added != null) {
            writeArray(added);
        }
    }

    private void writeArray(Object array) throws IOException
    {
        Class<?> component = array.getClass().getComponentType();
        HeapValueType kind = arrayKind(component);
        int length = Array.getLength(array);
        writeItemHeader(out, kind, id(array.getClass()), id(array), aligned(24 + (long)length * sizeOf(AgentSession.descriptor(component))));
        if (kind == HeapValueType.OBJECT_ARRAY) {
            long[] ids = new long[length];
            for (int i = 0; i < length; i++) {
                ids[i] = id(((Object[])array)[i]);
            }
            writeObjectArray(out, format1, version, ids);
        } else {
            if (!format1) {
                out.writeInt(0);
            }
            out.writeBoolean(format1);
            out.writeInt(length);
            if (format1) {
                for (int i = 0; i < Math.min(length, MAX_PRIMITIVE_ELEMENTS); i++) {
                    writeValue(session, out, component, Array.get(array, i));
                }
            }
        }
    }

    /** The record kind of an array by its component type. */
    static HeapValueType arrayKind(Class<?> component)
    {
        if (!component.isPrimitive()) {
            return HeapValueType.OBJECT_ARRAY;
        }
        switch (AgentSession.descriptor(component).charAt(0)) {
            case 'Z': return HeapValueType.BOOLEAN_ARRAY;
            case 'B': return HeapValueType.BYTE_ARRAY;
            case 'C': return HeapValueType.CHAR_ARRAY;
            case 'S': return HeapValueType.SHORT_ARRAY;
            case 'I': return HeapValueType.INT_ARRAY;
            case 'J': return HeapValueType.LONG_ARRAY;
            case 'F': return HeapValueType.FLOAT_ARRAY;
            default: return HeapValueType.DOUBLE_ARRAY;
        }
    }

    /** One value as FieldInfo.readValue reads it; an object as its id. */
    static void writeValue(AgentSession session, CommOutputStream o, Class<?> type, Object value) throws IOException
    {
        if (!type.isPrimitive()) {
            o.writeId(session.objectId(value));
        } else if (type == int.class) {
            o.writeInt((Integer)value);
        } else if (type == long.class) {
            o.writeLong((Long)value);
        } else if (type == boolean.class) {
            o.writeBoolean((Boolean)value);
        } else if (type == byte.class) {
            o.writeByte((Byte)value);
        } else if (type == char.class) {
            o.writeChar((Character)value);
        } else if (type == short.class) {
            o.writeShort((Short)value);
        } else if (type == float.class) {
            o.writeFloat((Float)value);
        } else {
            o.writeDouble((Double)value);
        }
    }

    /**
     * One record of a class block (ClassTreeModel.readCustom): byte 1, id, UTF name, boolean hasLoader
     * [UTF loader name], int ComponentType id, id loader, id module, id protection domain,
     * boolean true, int n, n x FieldInfo (UTF name, UTF descriptor) static
     * fields, int m, m x FieldInfo instance fields the class declares, id superclass, boolean false.
     * Fields are given as "name:descriptor".
     */
    public static void writeClassData(CommOutputStream o, long id, String name, String loader, int kind, long loaderId,
            long moduleId, long domainId, String[] statics, String[] fields, long superclass) throws IOException
    {
        o.write(1);
        o.writeId(id);
        o.writeUTF(name);
        o.writeBoolean(loader != null);
        if (loader != null) {
            o.writeUTF(loader);
        }
        o.writeInt(kind);
        o.writeId(loaderId);
        o.writeId(moduleId);
        o.writeId(domainId);
        o.writeBoolean(true);
        for (String[] list : new String[][] {statics, fields}) {
            o.writeInt(list.length);
            for (String field : list) {
                o.writeUTF(field.substring(0, field.indexOf(':')));
                o.writeUTF(field.substring(field.indexOf(':') + 1));
            }
        }
        o.writeId(superclass);
        o.writeBoolean(false);
    }

    /** The class record of a loaded class, with the fields its instances are dumped with (format 1: of a JVMPI session). */
    public static void writeClassData(AgentSession session, CommOutputStream o, Class<?> type, boolean format1) throws IOException
    {
        ClassLoader loader = type.getClassLoader();
        long id = session.objectId(type);
        writeClassData(o, id, type.getName(), loader == null ? null : loader.getName() != null ? loader.getName()
                : loader.getClass().getName(), 0, session.objectId(loader), session.objectId(type.getModule()),
                session.objectId(type.getProtectionDomain()),
                fields(ObjectGraph.staticFields(type)), ownFields(type, format1), session.classId(type.getSuperclass()));
    }

    private static String[] fields(Field[] fields)
    {
        String[] result = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            result[i] = fields[i].getName() + ':' + AgentSession.descriptor(fields[i].getType());
        }
        return result;
    }

    /** The instance fields a class declares, as the dumps write them, "name:descriptor" each. */
    private static String[] ownFields(Class<?> type, boolean format1)
    {
        if (format1 && type == String.class) {
            return OLD_STRING;
        }
        String[] own = fields(ObjectGraph.ownInstanceFields(type));
        if (type == ClassLoader.class) {
            own = Arrays.copyOf(own, own.length + 1);
            own[own.length - 1] = HELD;
        }
        return own;
    }
}
