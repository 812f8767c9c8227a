/*
 * Class reader for the second format. From version 21 the static values block starts with a 4-byte
 * size. If that size equals the sum worked out from the field layout, values are read as in the
 * base class. If not, the block is skipped and each field gets a placeholder or null. Older
 * versions use the base layout.
 */
package com.zendeno.core.heapdump.v2;

import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.heapdump.base.BaseClassDump;

import java.io.IOException;

public class VersionedClassDump extends BaseClassDump {

  @Override
  protected void readStaticValues() throws IOException {
    if (heap.getContext().getVersion() >= 21) {
      // static data is prefixed with its size
      int size = heap.readInt();

      // Sums the sizes of the values the base reader would consume. For example, with no data and
      // statics [int, Object] on 8-byte ids, the sum is 8, so a stored size of 12 takes the skip
      // path.
      int expectedSize = 0;
      for (int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
        FieldInfo field = (FieldInfo) getClassInfo().getStaticFields().get(i);
        if (hasData || field.isObjectType()) {
          expectedSize += field.sizeOf(heap.getIdSize());
        }
      }
      if (expectedSize == size) {
        super.readStaticValues();
      } else {
        if (HeapReader.debug) {
          System.err.println("Skipping static data of " + getClassInfo().getName());
        }
        heap.skipBytes(size);
        for (int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
          FieldInfo field = (FieldInfo) getClassInfo().getStaticFields().get(i);
          if (field.isObjectType()) {
            // Keeps one value per static field: PLACEHOLDER for object fields and null for
            // primitives.
            values.add(HeapReader.PLACEHOLDER);
          } else {
            values.add(null);
          }
        }
      }
    } else {
      // old version
      super.readStaticValues();
    }
  }

  @Override
  protected void skipFieldValues() throws IOException {
    // The size prefix lets the block be skipped without a per-field walk.
    if (heap.getContext().getVersion() >= 21) {
      int size = heap.readInt();
      heap.skipBytes(size);
    } else {
      super.skipFieldValues();
    }
  }
}
