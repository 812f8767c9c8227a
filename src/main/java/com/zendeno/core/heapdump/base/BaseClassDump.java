/*
 * Reads one class record from the heap stream. load takes the fixed header (class id mapped to an
 * internal id, object id, heap offset, instance size, depth) and notes where the field section
 * starts. The field section is then either walked for references, skipped by skipFields, or
 * decoded by readFields. Both of the last two consume the same layout: a loader id, an instance
 * size, a counted list of instance field ids, flag-prefixed static field records, a data flag,
 * then the static values. skipFieldValues must stay byte-for-byte in step with readStaticValues.
 */
package com.zendeno.core.heapdump.base;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.IntRecord;
import com.zendeno.core.classdump.ObjectIdRef;

import java.io.IOException;

/**
 * A class record with its static field values
 */
public class BaseClassDump extends ClassDump {
  public BaseClassDump() {
    super(null);
  }

  @Override
  public void load(HeapReader scanner, ObjectVisitor visitor, boolean readValues) throws IOException {
    heap = scanner.getStream();
    classId = scanner.toInternalId(heap.readId());
    id = heap.readId();
    heapOffset = heap.readId();
    instanceSize = heap.readInt();
    depth = heap.readInt();
    // dataOffset marks the start of the field section, and loaded is reset so that the values
    // count as not yet decoded.
    dataOffset = heap.getPosition();
    loaded = false;
    if (visitor == null) {
      skipFields();
    } else {
      visitReferences(visitor);
    }
  }

  private void skipFields() throws IOException {
    heap.skipBytes(heap.getIdSize());
    int instanceSize = heap.readInt();
    if (instanceSize > 0) {
      getClassInfo().setInstanceSize(instanceSize);
    }
    int elems = heap.readInt();
    // With 8-byte ids and 3 entries, this skips 24 bytes.
    heap.skipBytes(elems * heap.getIdSize());
    while (heap.readBoolean()) {
      // Each static record is a 4-byte int plus one id, and a true flag byte comes before each
      // record.
      heap.skipBytes(4 + heap.getIdSize());
    }
    hasData = heap.readBoolean();
    skipFieldValues();
  }

  @Override
  protected void readFields(CustomDataInput reader, int version) throws IOException {
    values.clear();
    staticFieldRefs.clear();
    instanceFieldRefs.clear();
    classLoaderRef.readCustom(reader, version);
    // A size of zero or less leaves the class info's instance size unchanged.
    int instanceSize = heap.readInt();
    if (instanceSize > 0) {
      getClassInfo().setInstanceSize(instanceSize);
    }
    int elems = heap.readInt();
    for (int i = 0; i < elems; i++) {
      ObjectIdRef rec = new ObjectIdRef();
      rec.readCustom(reader, version);
      instanceFieldRefs.add(rec);
    }
    while (heap.readBoolean()) {
      IntRecord intRecord = new IntRecord();
      intRecord.readCustom(reader, version);
      staticFieldRefs.add(intRecord);
    }
    hasData = heap.readBoolean();
    readStaticValues();
  }

  /**
   * Adds one entry per static field, in class info order. Object fields are always read. A
   * primitive field with no data reads no bytes and becomes null. A primitive value that is
   * present is always consumed, but it is kept only when the context has extended info, and is
   * null otherwise.
   */
  protected void readStaticValues() throws IOException {
    for (int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
      FieldInfo field = (FieldInfo) getClassInfo().getStaticFields().get(i);
      if (!hasData && !field.isObjectType()) {
        values.add(null);
      } else {
        Object value = field.readValue(heap);
        if (field.isObjectType()) {
          values.add(value);
        } else {
          if (heap.getContext().hasExtendedInfo()) {
            values.add(value);
          } else {
            values.add(null);
          }
        }
      }
    }
  }

  protected void skipFieldValues() throws IOException {
    for (int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
      FieldInfo field = (FieldInfo) getClassInfo().getStaticFields().get(i);
      // Must match the byte layout readStaticValues reads, or the stream falls out of step.
      if (hasData || field.isObjectType()) {
        field.skipValue(heap);
      }
    }
  }
}
