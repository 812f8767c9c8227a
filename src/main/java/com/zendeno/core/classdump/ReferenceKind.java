package com.zendeno.core.classdump;

/**
 * Kinds of heap references: the edges between items, and the GC-root kinds. Only the root kinds
 * appear in a dump file, as a u1 record kind; their codes start at INSTANCES, above every heap
 * item kind (1..11). The root codes are the ones the agent writes (see AbstractHeapReader).
 */
public enum ReferenceKind {
    INSTANCE_FIELD(1, "field"),
    STATIC_FIELD(2, "static field"),
    CLASS_ARRAY_CONTENT(3, "array content"),
    CONSTANT(4, "constant"),
    INTERFACES(5, "implemented interface"),
    CLASS_LOADER(6, "classloader"),
    SUPERCLASS(7, "superclass"),
    MAP_KEY(8, "map key"),
    MAP_VALUE(9, "map value"),
    /**
     * Root codes are read from dump files, so renumbering one changes how existing dumps are read.
     */
    INSTANCES(32, "instances"),
    JNI_GLOBAL(33, "JNI global"),
    JNI_LOCAL(34, "JNI local"),
    JAVA_FRAME(35, "Java stack frame"),
    NATIVE_STACK(36, "native stack"),
    STICKY_CLASS(37, "sticky class"),
    THREAD_BLOCK(38, "thread block"),
    MONITOR_USED(39, "busy monitor"),
    THREAD_OBJECT(40, "thread object"),
    OTHER_ROOT(41, "other root");

    private final int code;
    private final String label;

    ReferenceKind(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * An unknown code gives OTHER_ROOT, so a dump with a newer root kind still reads.
     */
    public static ReferenceKind fromCode(int code) {
        // Linear scan that also matches the edge codes 1 to 9, so it is not limited to root kinds.
        for (ReferenceKind kind : values()) {
            if (kind.code == code) {
                return kind;
            }
        }
        // So fromCode never returns null.
        return OTHER_ROOT;
    }

    public int getCode() {
        return code;
    }

    /**
     * Not a field slot of the holder, so labels show the kind itself.
     */
    public boolean isSpecial() {
        // Every kind except the two field kinds is special, array content and map entries
        // included.
        return this != INSTANCE_FIELD && this != STATIC_FIELD;
    }

    public boolean isStackReference() {
        return this == JNI_LOCAL || this == JAVA_FRAME || this == NATIVE_STACK;
    }

    /**
     * Reached through a map's or collection's entries rather than through one slot.
     */
    public boolean isMapReference() {
        return this == MAP_KEY || this == MAP_VALUE;
    }

    @Override
    public String toString() {
        // Prints the label, so valueOf and logs that need the constant's identifier must use
        // name().
        return label;
    }
}
