package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;

/**
 * Value type and class id of a heap item. Equality uses both, so instances work as map keys for
 * per-class statistics and class filters.
 */
public class HeapItemClass implements CustomSerializable {
    protected HeapValueType type;
    protected Long classId;

    public HeapItemClass() {
    }

    public HeapItemClass(HeapValueType type, Long classId) {
        this.type = type;
        this.classId = classId;
    }

    /**
     * Copies type and class id; a null argument leaves both unset.
     */
    public HeapItemClass(HeapItemClass other) {
        if (other != null) {
            this.type = other.type;
            this.classId = other.classId;
        }
    }

    public HeapValueType getType() {
        return type;
    }

    /**
     * Returns the same field as getType.
     */
    public HeapValueType getValueType() {
        return type;
    }

    public void setType(HeapValueType type) {
        this.type = type;
    }

    public Long getClassId() {
        return classId;
    }

    /**
     * Primitive arrays are named by their type; everything else by its class in the index, when
     * there is one.
     */
    public String resolveName(ObjectIndex classes) {
        // Array types are named by their value type even when a class id is set.
        if (type != null && type.isArray()) {
            return type.getTypeName();
        }
        // The index is consulted only when both it and the class id are present.
        ClassData classData = (classes != null && classId != null) ? (ClassData) classes.get(classId) : null;
        if (classData != null) {
            return classData.getTypeName();
        }
        // Last resort: the type name, or else the class id as text, "null" when both are missing.
        return type != null ? type.getTypeName() : String.valueOf(classId);
    }

    public String getClassName(ObjectIndex classes) {
        return resolveName(classes);
    }

    /**
     * Layout: int type code, then the class id.
     */
    public void readCustom(CustomDataInput in, int version) throws IOException {
        type = HeapValueType.fromCode(in.readInt());
        classId = in.readId();
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        // A null type throws here. A null class id is written as 0 and reads back as 0, not null.
        out.writeInt(type.getCode());
        out.writeId(classId == null ? 0L : classId.longValue());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HeapItemClass)) {
            return false;
        }
        HeapItemClass other = (HeapItemClass) o;
        // hashCode must combine exactly these two fields.
        return type == other.type && (classId == null ? other.classId == null : classId.equals(other.classId));
    }

    @Override
    public int hashCode() {
        // With a type hash of 7 and class id 3, the result is 7 * 31 + 3 = 220.
        return (type == null ? 0 : type.hashCode()) * 31 + (classId == null ? 0 : classId.hashCode());
    }
}
