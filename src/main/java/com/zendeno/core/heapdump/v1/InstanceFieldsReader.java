/*
 * Reads first-format instance records. These hold a data flag byte and a 4-byte data size, then
 * values in the class's full instance field order. Object ids are always present, and primitive
 * values only when the flag is set.
 */
package com.zendeno.core.heapdump.v1;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.InstanceDump;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceFieldsReader extends InstanceDump {
  public InstanceFieldsReader() {
    super(null, null);
  }

  @Override
  protected void readExtra(ObjectVisitor visitor) throws IOException {
    loaded = false;
    dataOffset = heap.getPosition();
    hasData = heap.readBoolean();
    int size = heap.readInt();

    // Without a visitor the whole block is skipped using the size. With one, every reference field
    // id is reported, and primitive values are skipped only if present.
    if (visitor == null) {
      heap.skipBytes(size);
    } else {
      visitor.visitObject(this, getClassInfo().getReferenceFieldCount());

      for (FieldInfo field : (ArrayList<FieldInfo>) getClassInfo().getAllInstanceFields()) {
        if (field.isObjectType()) {
          visitor.visitReference(this, heap.readId(), field.isReferent(), -1);
        } else if (hasData) {
          field.skipValue(heap);
        }
      }
    }
  }

  @Override
  protected void readFields(CustomDataInput reader, int version) throws IOException {
    hasData = heap.readBoolean();
    // data size, not needed here
    heap.readInt();

    // Produces exactly one entry per instance field, with null for primitive fields whose data is
    // absent.
    for (FieldInfo field : (ArrayList<FieldInfo>) getClassInfo().getAllInstanceFields()) {
      if (hasData || field.isObjectType()) {
        values.add(field.readValue(reader));
      } else {
        values.add(null);
      }
    }
  }
}
