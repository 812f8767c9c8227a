package com.zendeno.core.classdump;

import java.util.Objects;

/**
 * Where a reference sits in its holder: the kind, the holder's class id, the thread (stack roots)
 * and the slot index (field, array element or position in a class list). A value object, used as
 * a map and set key; equality covers kind, class id, thread id and index.
 */
public class ReferenceLocator {
    private ReferenceKind kind;
    private Long classId;
    private Long threadId;
    /**
     * Stays -1 until set or copyOf assigns an index.
     */
    private int index = -1;
    private String fieldName;
    /**
     * Not part of equals or hashCode. Only copyOf turns it on, and set leaves it as it was.
     */
    private boolean sealed;

    public ReferenceLocator() {
    }

    public ReferenceLocator(Long classId, String fieldName, ReferenceKind kind, int index) {
        set(kind, classId, Long.valueOf(0L), index);
        this.fieldName = fieldName;
    }

    /**
     * Returns this so calls can be chained. Changing these values after the locator is stored as a
     * map key changes its hash, so later lookups miss it.
     */
    public ReferenceLocator set(ReferenceKind kind, Long classId, Long threadId, int index) {
        this.kind = kind;
        this.classId = classId;
        this.threadId = threadId;
        this.index = index;
        this.fieldName = null;
        return this;
    }

    /**
     * Copies all values of the other locator; the copy counts as sealed (a stored key).
     */
    public ReferenceLocator copyOf(ReferenceLocator other) {
        this.kind = other.kind;
        this.classId = other.classId;
        this.threadId = other.threadId;
        this.index = other.index;
        this.fieldName = other.fieldName;
        this.sealed = true;
        return this;
    }

    public ReferenceKind getKind() {
        return kind;
    }

    public Long getClassId() {
        return classId;
    }

    public Long getThreadId() {
        return threadId;
    }

    public int getIndex() {
        return index;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * A locator made with the no-arg constructor stays invalid until set or copyOf runs.
     */
    public boolean isValid() {
        return kind != null;
    }

    public boolean isSealed() {
        return sealed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReferenceLocator)) {
            return false;
        }
        ReferenceLocator that = (ReferenceLocator) o;
        // Field name and sealed are ignored, so locators that differ only in field name are equal.
        return kind == that.kind && index == that.index && Objects.equals(classId, that.classId) && Objects.equals(threadId, that.threadId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, classId, threadId, index);
    }

    @Override
    public String toString() {
        return kind + ", class: " + classId + ", thread: " + threadId + ", index: " + index + (fieldName == null ? "" : ", " + fieldName);
    }
}
