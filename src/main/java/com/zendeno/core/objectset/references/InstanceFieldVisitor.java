/*
 * Turns each reference field met while traversing one instance into an INSTANCE_FIELD report to
 * the keyed visitor. Each report carries the class object id, the field index and the heap item,
 * with the referenced value.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heap.ObjectHandler;

import java.io.IOException;

class InstanceFieldVisitor extends ObjectHandler {
  final KeyedVisitor visitor;
  final ClassData classData;
  final HeapItemDump item;

  final ObjectGraphWalker walker;

  InstanceFieldVisitor(ObjectGraphWalker walker, KeyedVisitor visitor, ClassData classData, HeapItemDump item) {
    this.walker = walker;
    this.visitor = visitor;
    this.classData = classData;
    this.item = item;
  }

  @Override
  @SuppressWarnings("RefusedBequest")
  public boolean visitReference(int value, int fieldIndex, boolean weak) {
    try {
      // The builder is rewritten on every call, so the visitor receives a key that stays valid
      // only for this accept call.
      visitor.accept(walker.builder.update(ReferenceKind.INSTANCE_FIELD, Long.valueOf(classData.getObjectId()), Long.valueOf(0L), fieldIndex, item), (long) value);
    } catch (IOException e) {
      // A failed report is printed and the traversal carries on with the next field.
      e.printStackTrace();
    }
    return true;
  }
}
