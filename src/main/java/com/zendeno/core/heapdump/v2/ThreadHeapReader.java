/*
 * Heap reader for the second format, using ThreadRecordReaders for records and GcRootRecord for
 * roots. For version 36+ open reads, right after the base open, a flag-prefixed table mapping ids
 * to ids. It then updates every root record: the serial number picks a thread from the
 * connection's thread map, and the table gives the object. loadPrimitiveData asks the connected VM
 * for the primitive values of a class, instance or primitive array and writes them into the item's
 * reference list. That request is made only when needsPrimitiveData allows it.
 */
package com.zendeno.core.heapdump.v2;

import com.zendeno.core.heapdump.DumpOptions;
import com.zendeno.core.heapdump.HeapReference;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ThreadInfoImpl;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.VmInterface;
import com.zendeno.core.comm.message.StampedBinding;
import com.zendeno.core.comm.data.InstanceListResponse;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.util.collections.map.ObjectIdMap;
import com.zendeno.core.util.collections.map.ObjectIdMapImpl;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;
import com.zendeno.core.heapdump.base.AbstractHeapReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ThreadHeapReader extends AbstractHeapReader {
  public ThreadHeapReader(File heapFile, AgentConnection connection, DumpOptions sourceOptions, int columnCount, ConnectionSettings settings, int bufferSize, File heapDir) throws IOException {
    super(heapFile, connection, sourceOptions, columnCount, new ThreadRecordReaders(), settings, bufferSize, heapDir);
  }

  @Override
  protected boolean open() throws IOException {
    boolean result = super.open();
    if (result && getVersion() >= 36) {
      ObjectIdMap idMap = new ObjectIdMapImpl();
      while (stream.readBoolean()) {
        // The key is the id as stored, and the value is converted to an internal id.
        idMap.put(stream.readId(), toInternalId(stream.readId()));
      }
      ObjectIndex threadMap = new ObjectIndexImpl();
      for (ThreadInfoImpl thread : (Collection<ThreadInfoImpl>) connection.getThreadMap().values()) {
        // Threads are keyed by getId, the value each root record carries as its serial number.
        threadMap.put(thread.getId(), thread);
      }
      for (HeapReference record : (List<HeapReference>) getRecords()) {
        if (record.getSerialNumber() != 0) {
          ThreadInfoImpl thread = (ThreadInfoImpl) threadMap.get(record.getSerialNumber());
          // A serial number with no matching thread sets the thread id to 0, and records with
          // serial 0 keep their thread id.
          record.setThreadId(thread != null ? thread.getThreadId().longValue() : 0L);
        }
        record.setObject(idMap.get(record.getObjectId()));
      }
    }
    return result;
  }

  @Override
  protected HeapReference newReference() {
    return new GcRootRecord();
  }

  /**
   * Loads the primitive field values of a heap item from the profiled VM.
   */
  @Override
  protected void loadPrimitiveData(HeapItemDump heapItem) {
    // Object arrays are never fetched. On a send failure the error is printed and the item is left
    // unchanged.
    if (heapItem != null && needsPrimitiveData() && heapItem.getValueType() != HeapValueType.OBJECT_ARRAY) {
      InstanceListResponse response;
      try {
        response = (InstanceListResponse) connection.sendCommandSync(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new StampedBinding(heapItem, heapIndex.lookup(heapItem.getId())));
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      try {
        if (response != null && response.getInstances() != null) {
          // The item is marked only when the reply holds instances.
          heapItem.setMarked(true);
          if (heapItem.getValueType() == HeapValueType.CONCRETE_CLASS || heapItem.getValueType() == HeapValueType.INSTANCE_OF_CLASS) {
            // install the primitive field values
            ArrayList<FieldInfo> fields;
            if (heapItem.getValueType() == HeapValueType.CONCRETE_CLASS) {
              fields = heapItem.getClassInfo().getStaticFields();
            } else {
              fields = heapItem.getClassInfo().getAllInstanceFields();
            }
            // Replies list only primitive values, in field order. For fields [int a, Object b,
            // long c] and reply [va, vc], slot 0 gets va and slot 2 gets vc, and slot 1 is
            // untouched. A short list throws IndexOutOfBoundsException, which is printed, and
            // earlier slots stay set.
            int primIndex = 0;
            for (int i = 0; i < fields.size(); i++) {
              if (!fields.get(i).isObjectType()) {
                heapItem.getReferences().set(i, response.getInstances().get(primIndex++));
              }
            }
          } else {
            // replace the data vector
            heapItem.getReferences().clear();
            heapItem.getReferences().addAll(response.getInstances());
          }
        }
      } catch (IndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Return true if primitive field values need to be loaded for the current session
   * @return true if primitive field values need to be loaded
   */
  private boolean needsPrimitiveData() {
    return connection.isEnabled() &&
            !(connection.getVmInterface() == VmInterface.JVMTI11 &&
            compressedClassPointers);
  }
}
