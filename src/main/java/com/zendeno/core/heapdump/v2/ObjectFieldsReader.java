/*
 * Reads second-format instance records, which are sparse. Each entry is a positive size byte, a
 * short index into the class's full instance field list, then the value, and a byte of zero or
 * less ends the record. From version 20 an entry is used only when its size byte equals the
 * field's encoded size, and otherwise that many bytes are skipped. An index out of range is
 * skipped from version 20 and rethrown before it. readExtra feeds references to a visitor, and
 * readFields builds a value list padded with 0L.
 */
package com.zendeno.core.heapdump.v2;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.InstanceDump;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectFieldsReader extends InstanceDump {
  public ObjectFieldsReader() {
    super(null, null);
  }

  @Override
  protected void readExtra(ObjectVisitor visitor) throws IOException {
    loaded = false;
    dataOffset = heap.getPosition();

    ArrayList<FieldInfo> fields = getClassInfo().getAllInstanceFields();
    if (visitor != null) {
      visitor.visitObject(this, -2);
    }

    byte kind;
    while ((kind = heap.readByte()) > 0) {
      short index = heap.readShort();
      try {
        FieldInfo info = fields.get(index);
        // For example, with 8-byte ids, an object field whose byte is 8 is read, while a byte of 4
        // for it skips 4 bytes.
        if (heap.getContext().getVersion() < 20 || info.sizeOf(heap.getIdSize()) == kind) {
          if (visitor != null && info.isObjectType()) {
            // The field index is passed along so the visitor knows which field held the reference.
            visitor.visitReference(this, heap.readId(), info.isReferent(), index);
          } else {
            info.skipValue(heap);
          }
        } else {
          if (HeapReader.debug) System.err.println("error reading item 3: class: " + getClassInfo().getName() + ", index: " + index +
                  ", count: " + fields.size() + ", size: " + kind + ", position: " + heap.getPosition());
          if (HeapReader.debug) System.err.println(info);
          heap.skipBytes(kind);
        }
      } catch (IndexOutOfBoundsException ex) {
        if (heap.getContext().getVersion() >= 20) {
          if (HeapReader.debug) System.err.println("error reading item: class: " + getClassInfo().getName() + ", index: " + index +
                  ", count: " + fields.size() + ", size: " + kind + ", position: " + heap.getPosition());
          heap.skipBytes(kind);
        } else {
          throw ex;
        }
      } catch (RuntimeException ex) {
        System.err.println("class: " + getClassInfo().getName() + " index: " + index);
        throw ex;
      }
    }
  }

  @Override
  protected void readFields(CustomDataInput reader, int version) throws IOException {
    byte kind;
    ArrayList<FieldInfo> fields = getClassInfo().getAllInstanceFields();
    while ((kind = heap.readByte()) > 0) {
      short index = heap.readShort();
      try {
        FieldInfo info = fields.get(index);
        if (heap.getContext().getVersion() < 20 || info.sizeOf(heap.getIdSize()) == kind) {
          // Pads values with 0L up to index so that set succeeds. For example, with size 2 and
          // index 5, four entries are added and then slot 5 is set.
          for (int i = values.size(); i < index + 1; i++) {
            values.add(0L);
          }
          values.set(index, info.readValue(reader));
        } else {
          if (HeapReader.debug) System.err.println("error reading item 4: class: " + getClassInfo().getName() + ", index: " + index +
                  ", count: " + fields.size() + ", size: " + kind + ", position: " + heap.getPosition());
          if (HeapReader.debug) System.err.println(info);
          heap.skipBytes(kind);
        }
      } catch (IndexOutOfBoundsException ex) {
        if (heap.getContext().getVersion() >= 20) {
          if (HeapReader.debug) System.err.println("error reading item 2: class: " + getClassInfo().getName() + ", index: " + index +
                  ", count: " + fields.size());
          heap.skipBytes(kind);
        } else {
          throw ex;
        }
      }
    }
    // Trailing padding gives one entry per instance field, and fields absent from the record stay
    // 0L.
    for (int i = values.size(); i < getClassInfo().getAllInstanceFields().size(); i++) {
      values.add(0L);
    }
  }
}
