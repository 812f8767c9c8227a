/*
 * Callback used while objects load: it receives each reference with its slot and weak flag, then
 * the object with its reference count; accepts filters by type.
 */
package com.zendeno.core.heap;

import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;

import java.io.IOException;

public interface ObjectVisitor {
    void visitReference(HeapItemDump object, long id, boolean weak, int slot) throws IOException;

    default boolean accepts(HeapValueType type) {
        return true;
    }

    void visitObject(HeapItemDump object, int referenceCount) throws IOException;
}
