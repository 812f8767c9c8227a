package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A field declared by a class: its name and JVM type descriptor ("I", "Ljava/lang/String;", "[B").
 * Values are boxed by descriptor; object values are Long ids. In the agent's class list and in
 * stored class dumps a field is written as UTF name, then UTF signature.
 */
public class FieldInfo {
    private final ClassData declaringClass;
    private String name;
    private String signature;

    public FieldInfo(ClassData declaringClass) {
        this.declaringClass = declaringClass;
    }

    public FieldInfo(ClassData declaringClass, DataInput in) throws IOException {
        this.declaringClass = declaringClass;
        // Interning lets equal names and descriptors share one String instance.
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
    }

    /**
     * version is not consulted; the layout matches the DataInput constructor and writeTo.
     */
    public void readCustom(CustomDataInput in, int version) throws IOException {
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(signature);
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public ClassData getDeclaringClass() {
        return declaringClass;
    }

    public boolean isObjectType() {
        // Both class types ('L') and arrays ('[') are held as object ids. An empty signature
        // throws StringIndexOutOfBoundsException here and in every switch below.
        char c = signature.charAt(0);
        return c == 'L' || c == '[';
    }

    /**
     * The referent of a java.lang.ref.Reference, which is reported as a weak reference.
     */
    public boolean isReferent() {
        // Only the class name is compared; a null declaring class never counts as the referent.
        return name.equals("referent") && declaringClass != null && "java.lang.ref.Reference".equals(declaringClass.getName());
    }

    public int sizeOf(int idSize) {
        // Widths of the JVM primitives; references take idSize. With idSize 8, fields I, J and one
        // reference take 4 + 8 + 8 = 20 bytes.
        switch (signature.charAt(0)) {
            case 'Z':
            case 'B':
                return 1;
            case 'C':
            case 'S':
                return 2;
            case 'I':
            case 'F':
                return 4;
            case 'J':
            case 'D':
                return 8;
            default:
                return idSize;
        }
    }

    public Object readValue(CustomDataInput in) throws IOException {
        // Primitives box to their wrapper types; any other descriptor reads an id as a Long, the
        // boxing that matchesValue checks.
        switch (signature.charAt(0)) {
            case 'Z':
                return in.readBoolean();
            case 'B':
                return in.readByte();
            case 'C':
                return in.readChar();
            case 'S':
                return in.readShort();
            case 'I':
                return in.readInt();
            case 'F':
                return in.readFloat();
            case 'J':
                return in.readLong();
            case 'D':
                return in.readDouble();
            default:
                return in.readId();
        }
    }

    /**
     * Skips one value; the size of an object value is the stream's id size.
     */
    public void skipValue(CustomDataInput in) throws IOException {
        // Reading and discarding moves the stream by exactly what readValue consumes, including
        // the id size for references.
        readValue(in);
    }

    /**
     * True if the value is boxed as readValue boxes values of this field; null matches nothing.
     */
    public boolean matchesValue(Object value) {
        // Must stay in step with the switch in readValue, or values read back fail this check.
        switch (signature.charAt(0)) {
            case 'Z':
                return value instanceof Boolean;
            case 'B':
                return value instanceof Byte;
            case 'C':
                return value instanceof Character;
            case 'S':
                return value instanceof Short;
            case 'I':
                return value instanceof Integer;
            case 'F':
                return value instanceof Float;
            case 'J':
                return value instanceof Long;
            case 'D':
                return value instanceof Double;
            default:
                // Object ids are Long, like 'J' values, so this check cannot tell a long from a
                // reference.
                return value instanceof Long;
        }
    }

    /**
     * A null object value is written as id -1.
     */
    public void writeValue(CustomDataOutput out, Object value) throws IOException {
        // The casts unbox, so a null or wrongly boxed primitive value throws NullPointerException
        // or ClassCastException.
        switch (signature.charAt(0)) {
            case 'Z':
                out.writeBoolean((Boolean) value);
                break;
            case 'B':
                out.writeByte((Byte) value);
                break;
            case 'C':
                out.writeChar((Character) value);
                break;
            case 'S':
                out.writeShort((Short) value);
                break;
            case 'I':
                out.writeInt((Integer) value);
                break;
            case 'F':
                out.writeFloat((Float) value);
                break;
            case 'J':
                out.writeLong((Long) value);
                break;
            case 'D':
                out.writeDouble((Double) value);
                break;
            default:
                // Only here does null map to -1; readValue returns a stored -1 as Long -1, not as
                // null.
                out.writeId(value == null ? -1L : (Long) value);
        }
    }

    @Override
    public String toString() {
        // A null declaring class drops the class-name prefix.
        return "FieldInfo{" + (declaringClass == null ? "" : declaringClass.getName() + ".") + name + " " + signature + "}";
    }
}
