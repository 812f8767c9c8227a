/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub.heap;

import com.zendeno.core.classdump.ReferenceKind;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bounded graph of the stand-in's own live objects, walked breadth first from its own roots: its
 * threads, the locals of the frame that takes the dump, and the static fields of its own classes.
 * The fields of a class are the ones reflection reports; their values are read by reflection, or
 * through sun.misc.Unsafe where java.base does not open a field to this code. The objects that code
 * in this VM puts in GLOBAL_REFERENCES are roots too, walked first. Objects beyond the
 * bound and objects whose fields cannot be read are not in the graph; references to them keep
 * their ids. Its own classes and the boot loader's classes are sticky-class roots.
 */
public final class ObjectGraph
{
    /** Objects held as the stand-in's JNI global references: JNI_GLOBAL roots while they are listed. */
    public static final List<Object> GLOBAL_REFERENCES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Most instances and arrays walked (the classes of the walked objects come on top). */
    static final int MAX_OBJECTS = 2000;
    /** Returned by {@link #read} for a field whose value cannot be read. */
    static final Object UNREADABLE = new Object();

    private static final Map<Class<?>, Field[]> STATIC_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field[]> OWN_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> ALL_FIELDS = new ConcurrentHashMap<>();
    private static final sun.misc.Unsafe UNSAFE = unsafe();

    /** A GC root: its ReferenceKind code, the object, and the thread whose frame holds it (or null). */
    static final class Root
    {
        final int kind;
        final Object object;
        final Thread thread;

        Root(int kind, Object object, Thread thread)
        {
            this.kind = kind;
            this.object = object;
            this.thread = thread;
        }
    }

    final List<Root> roots = new ArrayList<>();
    /** The instances and arrays of the graph, in walk order. */
    final List<Object> objects = new ArrayList<>();
    /** The class objects of the graph: those met, and the classes, superclasses and interfaces of every object. */
    final Set<Class<?>> classes = new LinkedHashSet<>();
    /** Every instance or array met, and whether it is in the graph. */
    private final Map<Object, Boolean> seen = new IdentityHashMap<>();
    private final ArrayDeque<Object> queue = new ArrayDeque<>();

    /**
     * @param ownClasses classes of the stand-in whose static fields are walked
     * @param frameLocals objects held by the current thread's frame while it takes the dump
     */
    ObjectGraph(Class<?>[] ownClasses, Object... frameLocals)
    {
        addClass(Class.class);
        // the global references are walked first, so that the bound does not cut their graphs
        for (Object global : GLOBAL_REFERENCES) {
            root(ReferenceKind.JNI_GLOBAL, global, null);
        }
        walk();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            root(ReferenceKind.THREAD_OBJECT, thread, null);
        }
        for (Object local : frameLocals) {
            root(ReferenceKind.JAVA_FRAME, local, Thread.currentThread());
        }
        for (Class<?> type : ownClasses) {
            root(ReferenceKind.STICKY_CLASS, type, null);
        }
        walk();
        // the classes of the boot loader are roots of the VM, as JVMTI reports them
        for (Class<?> type : new ArrayList<>(classes)) {
            if (type.getClassLoader() == null) {
                root(ReferenceKind.STICKY_CLASS, type, null);
            }
        }
    }

    private void walk()
    {
        while (!queue.isEmpty()) {
            Object holder = queue.poll();
            for (Object target : references(holder)) {
                if (target != null && objects.size() < MAX_OBJECTS) {
                    add(target);
                }
            }
        }
    }

    private void root(ReferenceKind kind, Object object, Thread thread)
    {
        if (add(object)) {
            roots.add(new Root(kind.getCode(), object, thread));
        }
    }

    /** Adds an object to the graph unless it was met before; true if it is in the graph. */
    private boolean add(Object object)
    {
        if (object instanceof Class) {
            addClass((Class<?>)object);
            return true;
        }
        Boolean member = seen.get(object);
        if (member == null) {
            member = isReadable(object);
            seen.put(object, member);
            if (member) {
                objects.add(object);
                addClass(object.getClass());
                queue.add(object);
            }
        }
        return member;
    }

    private void addClass(Class<?> type)
    {
        if (type != null && classes.add(type)) {
            addClass(type.getSuperclass());
            for (Class<?> itf : type.getInterfaces()) {
                addClass(itf);
            }
            queue.add(type);
        }
    }

    /** The objects an item refers to: static values and loader of a class, elements, field values. */
    private static List<Object> references(Object holder)
    {
        List<Object> targets = new ArrayList<>();
        if (holder instanceof Class) {
            for (Field field : staticFields((Class<?>)holder)) {
                if (!field.getType().isPrimitive()) {
                    Object value = read(field, null);
                    if (value != UNREADABLE) {
                        targets.add(value);
                    }
                }
            }
            targets.add(((Class<?>)holder).getClassLoader());
        } else if (holder instanceof Object[]) {
            Collections.addAll(targets, (Object[])holder);
        } else if (!holder.getClass().isArray()) {
            for (Field field : instanceFields(holder.getClass())) {
                if (!field.getType().isPrimitive()) {
                    targets.add(read(field, holder));
                }
            }
        }
        return targets;
    }

    private static boolean isReadable(Object object)
    {
        for (Field field : instanceFields(object.getClass())) {
            if (read(field, object) == UNREADABLE) {
                return false;
            }
        }
        return true;
    }

    /** The static fields a class declares, as reflection reports them. */
    static Field[] staticFields(Class<?> type)
    {
        return STATIC_FIELDS.computeIfAbsent(type, t -> declaredFields(t, true));
    }

    /** The instance fields a class declares, as reflection reports them. */
    static Field[] ownInstanceFields(Class<?> type)
    {
        return OWN_FIELDS.computeIfAbsent(type, t -> declaredFields(t, false));
    }

    /** All instance fields of a class: its own first, then those of its superclasses (ClassData.getAllInstanceFields). */
    static List<Field> instanceFields(Class<?> type)
    {
        return ALL_FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != null; c = c.getSuperclass()) {
                Collections.addAll(fields, ownInstanceFields(c));
            }
            return fields;
        });
    }

    private static Field[] declaredFields(Class<?> type, boolean statics)
    {
        List<Field> fields = new ArrayList<>();
        try {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) == statics) {
                    fields.add(field);
                }
            }
        } catch (Throwable e) {
            // a class whose field types cannot be linked reports no fields
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * The value of a field (boxed for a primitive field), of a static field when holder is null;
     * {@link #UNREADABLE} when neither reflection nor Unsafe can read it.
     */
    static Object read(Field field, Object holder)
    {
        try {
            if (holder != null && field.trySetAccessible()) {
                return field.get(holder);
            }
            // static fields through Unsafe: reflection would initialize the class
            return readUnsafe(field, holder);
        } catch (Throwable e) {
            // no Unsafe, or a hidden class or a record: reflection only
            try {
                return field.trySetAccessible() ? field.get(holder) : UNREADABLE;
            } catch (Throwable e2) {
                return UNREADABLE;
            }
        }
    }

    private static Object readUnsafe(Field field, Object holder)
    {
        Object base = holder == null ? UNSAFE.staticFieldBase(field) : holder;
        long offset = holder == null ? UNSAFE.staticFieldOffset(field) : UNSAFE.objectFieldOffset(field);
        Class<?> type = field.getType();
        if (!type.isPrimitive()) {
            return UNSAFE.getObject(base, offset);
        } else if (type == int.class) {
            return UNSAFE.getInt(base, offset);
        } else if (type == long.class) {
            return UNSAFE.getLong(base, offset);
        } else if (type == boolean.class) {
            return UNSAFE.getBoolean(base, offset);
        } else if (type == byte.class) {
            return UNSAFE.getByte(base, offset);
        } else if (type == char.class) {
            return UNSAFE.getChar(base, offset);
        } else if (type == short.class) {
            return UNSAFE.getShort(base, offset);
        } else if (type == float.class) {
            return UNSAFE.getFloat(base, offset);
        } else {
            return UNSAFE.getDouble(base, offset);
        }
    }

    /** The elements of an array, boxed. */
    static List<Object> elements(Object array)
    {
        int length = Array.getLength(array);
        List<Object> values = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            values.add(Array.get(array, i));
        }
        return values;
    }

    private static sun.misc.Unsafe unsafe()
    {
        try {
            Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (sun.misc.Unsafe)field.get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
