package com.zendeno.core.heap;

import com.zendeno.core.model.HeapObject;
import com.zendeno.core.model.ObjectType;

import java.io.IOException;

/**
 * HeapObjectReader passes no visitor to an object whose type accepts rejects.
 */
public interface ObjectVisitor {
    void visitReference(HeapObject object, long value, boolean flag, int index) throws IOException;

    boolean accepts(ObjectType type);

    void visitObject(HeapObject object, int index) throws IOException;
}
