/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub.heap;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.request.MatchType;
import com.zendeno.stub.AgentSession;
import com.zendeno.stub.CommandHandler;
import com.zendeno.stub.StubAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The heap side of the stand-in agent: HEAP_DUMP writes a dump of a bounded graph of its own live
 * objects ({@link ObjectGraph}, {@link DumpWriter}), HPROF_DUMP has its JVM write an HPROF file,
 * HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA answers the primitive values of a dumped object, and the
 * HEAP_DUMP_EVAL_* commands evaluate conditions on dumped objects, found by their ids.
 */
public final class HeapHandlers
{
    /**
     * Session attribute: Boolean.TRUE while the session reports a JVMPI VM; its heap dumps are then
     * written in format 1, else in format 2.
     */
    public static final String JVMPI = "jvmpi";
    /** Session attribute: the expression methods of the last class bundle. */
    private static final String EXPRESSIONS = "heap.expressions";
    /** The stand-in's classes whose static fields are roots of the dumped graph. */
    private static final Class<?>[] OWN_CLASSES = {StubAgent.class, AgentSession.class, HeapHandlers.class};

    private HeapHandlers()
    {
    }

    public static void register(StubAgent agent)
    {
        agent.register(CommandType.HEAP_DUMP, HeapHandlers::heapDump);
        agent.register(CommandType.HPROF_DUMP, HeapHandlers::hprofDump);
        agent.register(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, HeapHandlers::primitiveData);
        agent.register(CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, HeapHandlers::evaluate);
        agent.register(CommandType.HEAP_DUMP_EVAL_TO_STRING, HeapHandlers::evaluate);
        agent.register(CommandType.HEAP_DUMP_EVAL_PRIMITIVE, HeapHandlers::evaluate);
    }

    /**
     * HeapDumpFileResponse: int mode (1 = inline: long length, the bytes, int CRC-32; 2 = UTF path
     * of the file), then the method block and the class block of the dump's classes. The request
     * is FlagRequest(fileNameOnly), or nothing (inline).
     */
    private static int heapDump(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        boolean fileNameOnly = params.available() > 0 && params.readBoolean();
        ObjectGraph graph = new ObjectGraph(OWN_CLASSES, session, params, out);
        File file = File.createTempFile("stubagent", ".hdp");
        file.deleteOnExit();
        DumpWriter.write(session, graph, Boolean.TRUE.equals(session.getAttributes().get(JVMPI)), file);
        if (fileNameOnly) {
            out.writeInt(2);
            out.writeUTF(file.getAbsolutePath());
        } else {
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            CRC32 crc = new CRC32();
            crc.update(bytes);
            out.writeInt(1);
            out.writeLong(bytes.length);
            out.write(bytes);
            out.writeInt((int)crc.getValue());
        }
        session.writeMethodBlock(out);
        for (Class<?> c : graph.classes) {
            session.classId(c);
        }
        session.writeClassBlock(out);
        return CommandHandler.PERSISTENT;
    }

    /** StringFlagResponse: boolean written, UTF path of the HPROF file (or the error). */
    private static int hprofDump(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        File file = new File(System.getProperty("java.io.tmpdir"), "stubagent" + System.nanoTime() + ".hprof");
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), true);
            file.deleteOnExit();
            out.writeBoolean(true);
            out.writeUTF(file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            out.writeBoolean(false);
            out.writeUTF(String.valueOf(e.getMessage()));
        }
        return 0;
    }

    /**
     * Request StampedBinding: id object, int HeapValueType code. InstanceListResponse: compact long
     * object id, int type code, compact long class id, boolean present, then the values of the
     * primitive static (class) or instance fields in field order, or int n and the n elements of
     * an array.
     */
    private static int primitiveData(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        long id = params.readId();
        HeapValueType kind = HeapValueType.fromCode(params.readInt());
        Object object = session.object(id);
        Class<?> owner = object instanceof Class && kind == HeapValueType.CONCRETE_CLASS ? (Class<?>)object
                : object == null ? null : object.getClass();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean present = object != null && writePrimitives(session, object, kind, session.newBuffer(bytes));
        out.writeCompactLong(id);
        out.writeInt(kind.getCode());
        out.writeCompactLong(session.objectId(owner));
        out.writeBoolean(present);
        if (present) {
            bytes.writeTo(out);
        }
        return 0;
    }

    private static boolean writePrimitives(AgentSession session, Object object, HeapValueType kind, CommOutputStream o)
            throws IOException
    {
        if (kind == HeapValueType.CONCRETE_CLASS || kind == HeapValueType.INSTANCE_OF_CLASS) {
            if (kind == HeapValueType.CONCRETE_CLASS != object instanceof Class || object.getClass().isArray()) {
                return false;
            }
            List<Field> fields = object instanceof Class ? List.of(ObjectGraph.staticFields((Class<?>)object))
                    : ObjectGraph.instanceFields(object.getClass());
            Object holder = object instanceof Class ? null : object;
            for (Field field : fields) {
                if (field.getType().isPrimitive()) {
                    Object value = ObjectGraph.read(field, holder);
                    if (value == ObjectGraph.UNREADABLE) {
                        return false;
                    }
                    DumpWriter.writeValue(session, o, field.getType(), value);
                }
            }
            return true;
        }
        if (!object.getClass().isArray() || DumpWriter.arrayKind(object.getClass().getComponentType()) != kind) {
            return false;
        }
        List<Object> elements = ObjectGraph.elements(object);
        o.writeInt(elements.size());
        for (Object element : elements) {
            DumpWriter.writeValue(session, o, object.getClass().getComponentType(), element);
        }
        return true;
    }

    /** A condition on one live object. */
    private interface Condition
    {
        boolean test(Object object) throws Exception;
    }

    /**
     * The EntryListMessage requests: int n, n x (long key, int m, m x (boolean isClass, id object)),
     * then the condition (see {@link #condition}). ObjectIdListResponse: {true, long key}* false for
     * the keys with an object that meets the condition, then boolean error [UTF error text].
     */
    private static int evaluate(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        Map<Long, List<Object>> entries = new LinkedHashMap<>();
        for (int n = params.readInt(); n > 0; n--) {
            long key = params.readLong();
            List<Object> objects = new ArrayList<>();
            for (int m = params.readInt(); m > 0; m--) {
                params.readBoolean();
                objects.add(session.object(params.readId()));
            }
            entries.put(key, objects);
        }
        List<Long> matches = new ArrayList<>();
        String error = null;
        try {
            Condition condition = condition(session, type, params);
            for (Map.Entry<Long, List<Object>> entry : entries.entrySet()) {
                for (Object object : entry.getValue()) {
                    if (object != null && condition.test(object)) {
                        matches.add(entry.getKey());
                        break;
                    }
                }
            }
        } catch (InvocationTargetException e) {
            error = "evaluation failed: " + e.getCause();
        } catch (Exception | LinkageError e) {
            error = "evaluation failed: " + e;
        }
        if (error == null) {
            for (Long key : matches) {
                out.writeBoolean(true);
                out.writeLong(key);
            }
        }
        out.writeBoolean(false);
        out.writeBoolean(error != null);
        if (error != null) {
            out.writeUTF(error);
        }
        return 0;
    }

    /**
     * The condition after the entries:
     * <ul>
     * <li>BOOLEAN_EXPRESSION (ClassBundle): UTF function name, UTF type name, int n, n x (boolean, id),
     *     {true, UTF class name, int length, bytes}* false. The first class with a static one-argument
     *     method of the function's name is the expression; an empty class list reuses the last one.</li>
     * <li>TO_STRING (ThreadRecord): int MatchType code, boolean negated, UTF value; toString() is compared
     *     by Evaluation.compareString.</li>
     * <li>PRIMITIVE (ArgumentRecord): int MatchType code, boolean fieldForm; field form: id class,
     *     UTF field name, value lower, value upper (inclusive range); array form: int n, n x value, the
     *     elements (EQUALS, STARTS_WITH, ENDS_WITH, CONTAINS). A value is a type letter and the value,
     *     'V' for none.</li>
     * </ul>
     */
    private static Condition condition(AgentSession session, CommandType type, CommInputStream params) throws Exception
    {
        if (type == CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION) {
            String function = params.readUTF();
            params.readUTF();
            for (int n = params.readInt(); n > 0; n--) {
                params.readBoolean();
                params.readId();
            }
            List<byte[]> classFiles = new ArrayList<>();
            while (params.readBoolean()) {
                params.readUTF();
                byte[] bytes = new byte[params.readInt()];
                params.readFully(bytes);
                classFiles.add(bytes);
            }
            if (!classFiles.isEmpty()) {
                session.getAttributes().put(EXPRESSIONS, expression(classFiles, function));
            }
            Method method = (Method)session.getAttributes().get(EXPRESSIONS);
            if (method == null) {
                throw new IllegalStateException("no expression classes");
            }
            return object -> method.getParameterTypes()[0].isInstance(object) && Boolean.TRUE.equals(method.invoke(null, object));
        }
        int code = params.readInt();
        if (type == CommandType.HEAP_DUMP_EVAL_TO_STRING) {
            boolean negated = params.readBoolean();
            String value = params.readUTF();
            return object -> Evaluation.compareString(object.toString(), value, code, negated);
        }
        if (params.readBoolean()) {
            Class<?> declaring = session.classById(params.readId());
            String name = params.readUTF();
            Object lower = readValue(params);
            Object upper = readValue(params);
            if (declaring == null) {
                throw new IllegalArgumentException("unknown class");
            }
            Field field = declaring.getDeclaredField(name);
            return object -> declaring.isInstance(object) && inRange(ObjectGraph.read(field, object), lower, upper);
        }
        List<Object> values = new ArrayList<>();
        for (int n = params.readInt(); n > 0; n--) {
            values.add(readValue(params));
        }
        return object -> object.getClass().isArray() && object.getClass().getComponentType().isPrimitive()
                && matchesElements(ObjectGraph.elements(object), values, code);
    }

    private static Method expression(List<byte[]> classFiles, String function) throws NoSuchMethodException
    {
        BundleLoader loader = new BundleLoader();
        for (byte[] bytes : classFiles) {
            for (Method method : loader.define(bytes).getDeclaredMethods()) {
                if (method.getName().equals(function) && method.getParameterCount() == 1
                        && Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(function);
    }

    /** Defines the classes of an expression bundle. */
    private static final class BundleLoader extends ClassLoader
    {
        BundleLoader()
        {
            super(HeapHandlers.class.getClassLoader());
        }

        Class<?> define(byte[] bytes)
        {
            return defineClass(null, bytes, 0, bytes.length);
        }
    }

    private static Object readValue(CommInputStream in) throws IOException
    {
        switch (in.readByte()) {
            case 'Z': return in.readBoolean();
            case 'B': return in.readByte();
            case 'C': return in.readChar();
            case 'S': return in.readShort();
            case 'I': return in.readInt();
            case 'J': return in.readLong();
            case 'F': return in.readFloat();
            case 'D': return in.readDouble();
            default: return null;
        }
    }

    /** The range test of HeapQueryRunner.matchesValue: bounds narrowed to the value's type; booleans equal lower. */
    private static boolean inRange(Object value, Object lower, Object upper)
    {
        if (value == ObjectGraph.UNREADABLE) {
            throw new IllegalStateException("field not readable");
        }
        if (value instanceof Boolean) {
            return value.equals(lower);
        }
        if (value instanceof Character) {
            return (Character)value >= (Character)lower && (Character)value <= (Character)upper;
        }
        if (value instanceof Float || value instanceof Double) {
            double v = ((Number)value).doubleValue();
            return v >= ((Number)lower).doubleValue() && v <= ((Number)upper).doubleValue();
        }
        if (value instanceof Number) {
            long v = ((Number)value).longValue();
            return v >= ((Number)lower).longValue() && v <= ((Number)upper).longValue();
        }
        return false;
    }

    private static boolean matchesElements(List<Object> elements, List<Object> values, int code)
    {
        int last = elements.size() - values.size();
        if (code == MatchType.EQUALS.getCode()) {
            return elements.equals(values);
        } else if (code == MatchType.STARTS_WITH.getCode()) {
            return last >= 0 && elements.subList(0, values.size()).equals(values);
        } else if (code == MatchType.ENDS_WITH.getCode()) {
            return last >= 0 && elements.subList(last, elements.size()).equals(values);
        } else if (code == MatchType.CONTAINS.getCode()) {
            return Collections.indexOfSubList(elements, values) >= 0;
        }
        return false;
    }
}
