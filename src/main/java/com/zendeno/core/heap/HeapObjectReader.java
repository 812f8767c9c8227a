package com.zendeno.core.heap;

import com.zendeno.core.collection.ids.cache.ObjectCache;
import com.zendeno.core.heap.io.HeapDumpInput;
import com.zendeno.core.model.ClassInstanceObject;
import com.zendeno.core.model.ConcreteClassObject;
import com.zendeno.core.model.GenericObject;
import com.zendeno.core.model.HeapObject;
import com.zendeno.core.model.ObjectType;

import java.io.IOException;

public abstract class HeapObjectReader {
    private ConcreteClassObject classObject;
    private ClassInstanceObject classInstance;
    private GenericObject genericObject;

    protected HeapObjectReader(ConcreteClassObject classObject, ClassInstanceObject classInstance, GenericObject genericObject) {
        this.classObject = classObject;
        this.classInstance = classInstance;
        this.genericObject = genericObject;
    }

    // reuses one object instance per type
    public HeapObject readObject(HeapSnapshot snapshot, ObjectCache cache, ObjectVisitor visitor, boolean complete) throws IOException {
        ObjectType type = readType(snapshot.getInput());
        HeapObject object;
        switch (type) {
            case CONCRETE_CLASS:
                object = this.classObject;
                break;
            case INSTANCE_OF_CLASS:
                object = classInstance;
                break;
            default:
                object = genericObject;
                genericObject.setType(type);
                break;
        }
        object.setCache(cache);
        object.setContext(snapshot.getContext());
        // A visitor that does not accept this type is dropped, so read is given null.
        if (visitor != null && !visitor.accepts(type)) {
            visitor = null;
        }
        object.read(snapshot, visitor, complete);
        return object;
    }

    protected ObjectType readType(HeapDumpInput input) throws IOException {
        return ObjectType.fromId(readTypeId(input));
    }

    /**
     * The type id is one unsigned byte, in the range 0 to 255.
     */
    protected short readTypeId(HeapDumpInput input) throws IOException {
        return (short) input.readUnsignedByte();
    }
}
