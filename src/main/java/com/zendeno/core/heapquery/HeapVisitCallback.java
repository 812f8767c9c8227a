package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.comm.request.MatchType;
import com.zendeno.core.heap.HeapObjectRecord;
import com.zendeno.core.heap.ObjectHandler;
import com.zendeno.core.util.collections.list.IntArrayList;

import java.io.IOException;
import java.util.List;

/**
 * One step of HeapQueryRunner.resolveValue: collects the values at the end of the path that
 * continues from each object the element reaches. A null field is passed on as -1, so that
 * NULL_REFERENCE rules can see it.
 */
class HeapVisitCallback extends ObjectHandler {

    final HeapQueryRunner owner;
    final ReferenceLocator element;
    /**
     * A one-element array, so that addValues and this callback share and replace the same list.
     */
    final IntArrayList[] result;
    final int index;
    final List<ReferenceLocator> list;
    final MatchType type;

    HeapVisitCallback(HeapQueryRunner owner, ReferenceLocator element, IntArrayList[] result, int index,
        List<ReferenceLocator> list, MatchType type)
    {
        this.owner = owner;
        this.element = element;
        this.result = result;
        this.index = index;
        this.list = list;
        this.type = type;
    }

    @Override
    public boolean visitObject(HeapObjectRecord record) throws IOException
    {
        if(record.getType() == HeapValueType.CONCRETE_CLASS)
        {
            ClassDump dump = (ClassDump)owner.heapReader.getClassDumps().get(record.getClassInfo());
            if(dump != null)
                result[0] = owner.expandPath(dump, index, list, type);
            return false;
        }
        if(element.getKind() != ReferenceKind.CLASS_ARRAY_CONTENT)
        {
            // The field value is read from the object, since the traversal leaves out nulls.
            int slot = ClassReferenceVisitor.fieldSlot(record.getClassInfo(), element);
            if(slot != -1)
            {
                // Only Long values are followed, narrowed to an int index; other values add
                // nothing.
                Object value = owner.heapReader.getHeapItem(record.getIntIndex(), false).getReferences().get(slot);
                if(value instanceof Long)
                    addValues(owner, ((Long)value).intValue(), index, list, type, result);
            }
            // Returns true only for array content, whose elements then arrive through
            // visitReference.
            return false;
        }
        return true;
    }

    @Override
    public boolean visitReference(int target, int slotIndex, boolean weak) throws IOException
    {
        addValues(owner, target, index, list, type, result);
        return true;
    }

    /**
     * Adds to result[0] the values at the end of the path that continues from target.
     */
    static void addValues(HeapQueryRunner owner, int target, int index, List<ReferenceLocator> list, MatchType type,
        IntArrayList[] result) throws IOException
    {
        // index + 1 moves to the next path element. A null result adds nothing, so result[0] stays
        // null when no value is found.
        IntArrayList values = owner.resolveValue(target, index + 1, list, type);
        if(values != null)
        {
            if(result[0] == null)
                result[0] = new IntArrayList();
            result[0].addAll(values);
        }
    }
}
