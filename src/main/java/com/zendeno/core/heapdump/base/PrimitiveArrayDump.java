/*
 * Reads array records. After the common header, a primitive array has a data flag byte and an
 * object array has none. Then come a 4-byte length and the elements. At most 10000 primitive
 * elements are stored, so reads and copies clamp to that, while object arrays keep their full
 * length. readElements sets dataOffset at the flag (or length), and writeElements and readChars
 * seek from it to reach element data.
 */
package com.zendeno.core.heapdump.base;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.classdump.ArrayDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.util.io.StreamUtil;

import java.io.IOException;

/**
 * An array record
 */
public class PrimitiveArrayDump extends ArrayDump {
  public PrimitiveArrayDump() {
    super(null, null);
  }

  @Override
  public void load(HeapReader scanner, ObjectVisitor visitor, boolean readValues) throws IOException {
    heap = scanner.getStream();
    classId = scanner.toInternalId(heap.readId());
    id = heap.readId();
    heapOffset = heap.readId();
    instanceSize = heap.readInt();
    depth = heap.readInt();

    readElements(visitor, readValues);
  }

  @Override
  protected void readFields(CustomDataInput reader, int version) throws IOException {
    HeapValueType valueType = getValueType();

    hasData = true;
    if (valueType != HeapValueType.OBJECT_ARRAY) {
      hasData = reader.readBoolean();
    }
    length = reader.readInt();
    if (hasData) {
      // only the first 10000 primitive elements are in the dump
      readArrayData(reader, values, valueType, valueType != HeapValueType.OBJECT_ARRAY ? Math.min(length, 10000) : length);
    }
  }

  /**
   * Returns -1 when the array holds no data. Otherwise it seeks past the length (4 bytes) and any
   * flag byte to the element at offset, then clamps count to what is stored. For example, an int
   * array of length 20000 with offset 9990 and count 50 caps its length at 10000, so count becomes
   * 10, 40 bytes are copied and 10 is returned. An offset past the stored data gives 0.
   */
  @Override
  public long writeElements(CustomDataOutput writer, int offset, long count) throws IOException {
    if (hasData) {
      // the flag byte is only present for primitive arrays
      heap.seek(dataOffset + 4 + (type == HeapValueType.OBJECT_ARRAY ? 0 : 1) + offset * elementSize());
      int length = this.length;
      if (length > 10000 && type != HeapValueType.OBJECT_ARRAY) {
        length = 10000;
      }
      count = Math.max(0, Math.min(count, length - offset));
      StreamUtil.copy(heap, writer, elementSize() * count);
      return count;
    } else {
      return -1;
    }
  }

  /**
   * Reads count chars from the element position with no clamping against length, so the caller
   * must keep offset plus count within the stored elements.
   */
  @Override
  public char[] readChars(int offset, int count) {
    char[] result = new char[count];
    heap.seek(dataOffset + 4 + (type == HeapValueType.OBJECT_ARRAY ? 0 : 1) + offset * elementSize());
    for (int i = 0; i < result.length; i++) {
      result[i] = heap.readChar();
    }
    return result;
  }

  /**
   * Leaves the stream just past this record. Object arrays give each element id to the visitor,
   * which is told their count first. Primitive arrays are reported with 0 references and their
   * bytes are skipped.
   */
  protected void readElements(ObjectVisitor visitor, boolean readValues) throws IOException {
    loaded = false;
    dataOffset = heap.getPosition();

    HeapValueType valueType = getValueType();

    hasData = true;
    if (valueType != HeapValueType.OBJECT_ARRAY) {
      hasData = heap.readBoolean();
    }
    length = heap.readInt();
    if (hasData) {
      int length = this.length;
      if (length > 10000 && valueType != HeapValueType.OBJECT_ARRAY) {
        length = 10000;
      }

      if (visitor != null && valueType == HeapValueType.OBJECT_ARRAY) {
        visitor.visitObject(this, length);
        for (int i = 0; i < length; i++) {
          visitor.visitReference(this, heap.readId(), false, -1);
        }
      } else {
        if (visitor != null) {
          visitor.visitObject(this, 0);
        }
        heap.skipBytes(length * elementSize());
      }
    } else {
      if (visitor != null) {
        visitor.visitObject(this, 0);
      }
    }
  }
}
