package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heap.HeapObjectRecord;
import com.zendeno.core.heap.ObjectHandler;

import java.io.IOException;

/**
 * Follows one path element from one object: class-level elements through the class dump, instance
 * fields by their slot, and every element of an object array.
 */
class ClassReferenceVisitor extends ObjectHandler {

    final ReferenceVisitor outer;
    final ReferenceLocator element;
    final ObjectIdConsumer consumer;
    /**
     * Stays -1 until an instance is visited, and whenever the element names no instance field of
     * the visited class.
     */
    private int slot = -1;

    ClassReferenceVisitor(ReferenceVisitor outer, ReferenceLocator element, ObjectIdConsumer consumer)
    {
        this.outer = outer;
        this.element = element;
        this.consumer = consumer;
    }

    @Override
    public boolean visitObject(HeapObjectRecord record) throws IOException
    {
        if(record.getType() == HeapValueType.CONCRETE_CLASS)
        {
            ClassDump dump = (ClassDump)outer.snapshot.getClassDumps().get(record.getClassInfo());
            if(dump != null)
                ReferenceVisitor.dispatchNodeReferences(outer, dump, element, consumer);
            return false;
        }
        // Recomputed for each object, since each class has its own field list.
        slot = fieldSlot(record.getClassInfo(), element);
        return true;
    }

    @Override
    public boolean visitReference(int target, int slotIndex, boolean weak) throws IOException
    {
        // Array content passes on every element; otherwise only the reference in the matching
        // field slot is passed on.
        if(element.getKind() == ReferenceKind.CLASS_ARRAY_CONTENT || slotIndex == slot)
            consumer.accept(target);
        return true;
    }

    /**
     * Index among the instance fields of the field that the element names, with its declaring
     * class; -1 when the element is not an instance field of this class.
     */
    static int fieldSlot(ClassData classData, ReferenceLocator element)
    {
        if(classData == null || element.getKind() != ReferenceKind.INSTANCE_FIELD)
            return -1;
        for(int i = 0; i < classData.getAllInstanceFields().size(); i++)
        {
            com.zendeno.core.classdump.FieldInfo field = (com.zendeno.core.classdump.FieldInfo)classData.getAllInstanceFields().get(i);
            // Both the name and the declaring class must match, so a same-named field from a
            // superclass is not taken. The first match wins.
            if(field.getName().equals(element.getFieldName()) &&
                element.getClassId().equals(field.getDeclaringClass().getObjectId()))
                return i;
        }
        return -1;
    }
}
