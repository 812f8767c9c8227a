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
import java.util.Collection;
import java.util.List;

/**
 * Writes an {@link ObjectGraph} as the agent's heap-dump file (4-heapdump.md section 4), and the
 * class block that describes its classes. Ids are the session's object ids. Format 2 (JVMTI) carries
 * no primitive values: the reader fetches them from the live VM. Format 1 (JVMPI) carries them all.
 * Shallow sizes are estimated from the field lists and array lengths (16-byte header, 8-byte
 * alignment); heap offsets and depths are not known to the stand-in and are written as 0, and no
 * constant-pool entries are written.
 */
final class DumpWriter
{
    /** Primitive array elements the readers keep; more are not written. */
    private static final int MAX_PRIMITIVE_ELEMENTS = 10000;

    private final AgentSession session;
    private final boolean format1;
    private final int version;
    private final int idSize;
    private CommOutputStream out;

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
        for (Class<?> type : graph.classes) {
            writeClass(type);
        }
        for (Object object : graph.objects) {
            if (object.getClass().isArray()) {
                writeArray(object);
            } else {
                writeInstance(object);
            }
        }
        boolean threadRoots = !format1 && version >= 36;
        for (ObjectGraph.Root root : graph.roots) {
            out.writeBoolean(true);
            out.write(root.kind);
            out.writeId(id(root.object));
            if (threadRoots && (root.kind == ReferenceKind.JAVA_FRAME.getCode() || root.kind == ReferenceKind.JNI_LOCAL.getCode())) {
                // the thread and its id in the thread descriptions
                out.writeId(id(root.thread));
                out.writeLong(id(root.thread));
            } else {
                out.writeId(0);
            }
        }
        out.writeBoolean(false);
        if (threadRoots) {
            // root-pair trailer: the roots name their objects by heap id
            for (ObjectGraph.Root root : graph.roots) {
                out.writeBoolean(true);
                out.writeId(id(root.object));
                out.writeId(id(root.object));
            }
            out.writeBoolean(false);
        }
    }

    private long id(Object object)
    {
        return session.objectId(object);
    }

    private void writeItemHeader(HeapValueType kind, long classId, long objectId, long size) throws IOException
    {
        out.writeBoolean(true);
        out.write(kind.getCode());
        out.writeId(classId);
        out.writeId(objectId);
        out.writeId(0);
        out.writeInt((int)((size + 7) & ~7L));
        out.writeInt(0);
    }

    /** The bytes of a field or element of a type: an object is an id. */
    private int sizeOf(Class<?> type)
    {
        return type == long.class || type == double.class ? 8 : type == int.class || type == float.class ? 4
                : type == short.class || type == char.class ? 2 : type.isPrimitive() ? 1 : idSize;
    }

    /** The estimated shallow size of an instance of a class, before alignment. */
    private long instanceSize(Class<?> type)
    {
        long size = 16;
        for (Field field : ObjectGraph.instanceFields(type)) {
            size += sizeOf(field.getType());
        }
        return size;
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
        long staticSize = 0;
        for (Field field : fields) {
            staticSize += sizeOf(field.getType());
        }
        writeItemHeader(HeapValueType.CONCRETE_CLASS, id(type), id(type), instanceSize(Class.class) + staticSize);
        out.writeId(id(type.getClassLoader()));
        out.writeInt(type.isArray() || type.isInterface() ? 0 : (int)((instanceSize(type) + 7) & ~7L));
        Class<?>[] interfaces = type.getInterfaces();
        out.writeInt(interfaces.length);
        for (Class<?> itf : interfaces) {
            out.writeId(id(itf));
        }
        // no constants
        out.writeBoolean(false);
        out.writeBoolean(format1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream block = new CommOutputStream(bytes);
        block.setIdSize(idSize);
        if (readable) {
            for (int i = 0; i < fields.length; i++) {
                if (format1 || !fields[i].getType().isPrimitive()) {
                    writeValue(block, fields[i].getType(), values.get(i));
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
        writeItemHeader(HeapValueType.INSTANCE_OF_CLASS, id(object.getClass()), id(object), instanceSize(object.getClass()));
        List<Field> fields = ObjectGraph.instanceFields(object.getClass());
        if (format1) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CommOutputStream block = new CommOutputStream(bytes);
            block.setIdSize(idSize);
            for (Field field : fields) {
                writeValue(block, field.getType(), ObjectGraph.read(field, object));
            }
            out.writeBoolean(true);
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
        } else {
            // sparse: the non-null object fields by their index in the field list
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Object value = field.getType().isPrimitive() ? null : ObjectGraph.read(field, object);
                if (value != null) {
                    out.write(idSize);
                    out.writeShort(i);
                    out.writeId(id(value));
                }
            }
            out.write(0);
        }
    }

    private void writeArray(Object array) throws IOException
    {
        Class<?> component = array.getClass().getComponentType();
        HeapValueType kind = arrayKind(component);
        int length = Array.getLength(array);
        writeItemHeader(kind, id(array.getClass()), id(array), 24 + (long)length * sizeOf(component));
        if (kind == HeapValueType.OBJECT_ARRAY) {
            Object[] elements = (Object[])array;
            if (format1) {
                out.writeInt(length);
                for (Object element : elements) {
                    out.writeId(id(element));
                }
            } else if (version >= 31) {
                out.writeInt(length);
                for (Object element : elements) {
                    out.writeInt(1);
                    out.writeId(id(element));
                }
                out.writeInt(0);
            } else {
                for (Object element : elements) {
                    out.writeBoolean(true);
                    out.writeId(id(element));
                }
                out.writeBoolean(false);
            }
        } else {
            if (!format1) {
                out.writeInt(0);
            }
            out.writeBoolean(format1);
            out.writeInt(length);
            if (format1) {
                for (int i = 0; i < Math.min(length, MAX_PRIMITIVE_ELEMENTS); i++) {
                    writeValue(out, component, Array.get(array, i));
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

    private void writeValue(CommOutputStream o, Class<?> type, Object value) throws IOException
    {
        writeValue(session, o, type, value);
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
     * The class block (ClassTreeModel.readCustom) for classes, with their field lists:
     * {byte 1, ClassData}*, byte 0. ClassData = id, UTF name, boolean hasLoader [UTF loader name],
     * int component type id (0), id loader, id module, id protection domain, boolean hasFields (true),
     * int n, n x FieldInfo (UTF name, UTF descriptor) static fields, int m, m x FieldInfo instance
     * fields declared by the class, id superclass, boolean flagged (false).
     */
    static void writeClassBlock(AgentSession session, Collection<Class<?>> classes, CommOutputStream o) throws IOException
    {
        for (Class<?> type : classes) {
            ClassLoader loader = type.getClassLoader();
            o.write(1);
            o.writeId(session.objectId(type));
            o.writeUTF(type.getName());
            o.writeBoolean(loader != null);
            if (loader != null) {
                o.writeUTF(loader.getName() != null ? loader.getName() : loader.getClass().getName());
            }
            o.writeInt(0);
            o.writeId(session.objectId(loader));
            o.writeId(session.objectId(type.getModule()));
            o.writeId(session.objectId(type.getProtectionDomain()));
            o.writeBoolean(true);
            writeFields(ObjectGraph.staticFields(type), o);
            writeFields(ObjectGraph.ownInstanceFields(type), o);
            o.writeId(session.objectId(type.getSuperclass()));
            o.writeBoolean(false);
        }
        o.write(0);
    }

    private static void writeFields(Field[] fields, CommOutputStream o) throws IOException
    {
        o.writeInt(fields.length);
        for (Field field : fields) {
            o.writeUTF(field.getName());
            o.writeUTF(AgentSession.descriptor(field.getType()));
        }
    }
}
