/*
 * Array reader for the second format. Object arrays are a list of entries ended by a terminator
 * rather than a counted block. From version 31, a leading list size int comes first, each entry is
 * preceded by a positive int, and an int of zero or less ends the list. Before that, a true flag
 * precedes each entry and false ends it. Primitive arrays carry an extra int instance size before
 * the base layout.
 */
package com.zendeno.core.heapdump.v2;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.heapdump.base.PrimitiveArrayDump;

import java.io.IOException;

/**
 * An object array record
 */
public class ObjectArrayDump extends PrimitiveArrayDump {
  /**
   * Holds the leading list size read in version 31+ and -1 for older data, and getSize returns it
   * for object arrays.
   */
  private int listSize;

  @Override
  protected void readFields(CustomDataInput reader, int version) throws IOException {
    HeapValueType valueType = getValueType();

    boolean longCounts = heap.getContext().getVersion() >= 31;
    if (valueType == HeapValueType.OBJECT_ARRAY) {
      // In the old format, collecting stops at 10000 ids. With int-prefixed entries there is no
      // such cap, and length becomes the number of ids read.
      while (longCounts && heap.readInt() > 0 || !longCounts && heap.readBoolean() && values.size() < 10000) {
        values.add(heap.readId());
      }
      length = values.size();
    } else {
      super.readFields(reader, version);
    }
  }

  /**
   * For object arrays this replays every entry from dataOffset in the source format (int then id
   * in version 31+, id only before). offset and count are ignored, and -1 is returned.
   */
  @Override
  public long writeElements(CustomDataOutput writer, int offset, long count) throws IOException {
    if (getValueType() == HeapValueType.OBJECT_ARRAY) {
      heap.seek(dataOffset);
      boolean longCounts = heap.getContext().getVersion() >= 31;
      if (longCounts) {
        for (int j = heap.readInt(); j > 0; j = heap.readInt()) {
          writer.writeInt(j);
          writer.writeId(heap.readId());
        }
      } else {
        while (heap.readBoolean()) {
          writer.writeId(heap.readId());
        }
      }
      return -1;
    } else {
      return super.writeElements(writer, offset, count);
    }
  }

  @Override
  protected void readElements(ObjectVisitor visitor, boolean readValues) throws IOException {
    if (getValueType() == HeapValueType.OBJECT_ARRAY) {
      boolean longCounts = heap.getContext().getVersion() >= 31;
      if (longCounts) {
        listSize = heap.readInt();
      } else {
        listSize = -1;
      }
      loaded = false;
      dataOffset = heap.getPosition();
      length = 0;
      // When neither a visitor nor values are needed, this only counts entries, stopping at 1000.
      if (visitor == null && !readValues) {
        while ((longCounts && heap.readInt() > 0 || !longCounts && heap.readBoolean()) && length < 1000) {
          length++;
          heap.skipBytes(heap.getIdSize());
        }
      } else {
        if (visitor != null) {
          visitor.visitObject(this, -1);
        }


        // Full walk: each id goes to the visitor or is skipped, and length ends as the total entry
        // count.
        while (longCounts && heap.readInt() > 0 || !longCounts && heap.readBoolean()) {
          length++;
          if (visitor != null) {
            visitor.visitReference(this, heap.readId(), false, -1);
          } else {
            heap.skipBytes(heap.getIdSize());
          }
        }
      }
    } else {
      // A size of zero or less keeps the instance size from the header.
      int sz = heap.readInt();
      if (sz > 0) {
        instanceSize = sz;
      }
      super.readElements(visitor, readValues);
    }
  }

  @Override
  public int getSize() {
    if (type == HeapValueType.OBJECT_ARRAY) {
      return listSize;
    } else {
      return super.getSize();
    }
  }
}
