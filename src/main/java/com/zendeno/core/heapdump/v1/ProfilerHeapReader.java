/*
 * Heap reader for the first format. It plugs HeapRecordReaders into AbstractHeapReader and makes
 * GcRootReference objects for root records. During record preparation it indexes the object array
 * classes, and after finishing it resets classIndex to -1.
 */
package com.zendeno.core.heapdump.v1;

import com.zendeno.core.heapdump.DumpOptions;
import com.zendeno.core.heapdump.HeapReference;
import com.zendeno.core.heapdump.roots.GcRootReference;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.heapdump.base.AbstractHeapReader;

import java.io.File;
import java.io.IOException;

public class ProfilerHeapReader extends AbstractHeapReader {
  public ProfilerHeapReader(File heapFile, AgentConnection connection, DumpOptions sourceOptions, int columnCount, ConnectionSettings settings, int bufferSize, File heapDir) throws IOException {
    super(heapFile, connection, sourceOptions, columnCount, new HeapRecordReaders(), settings, bufferSize, heapDir);
  }

  @Override
  protected void prepareRecords() {
    super.prepareRecords();
    // When the object array class exists and is not an instance type, it is indexed here. The call
    // after this block indexes it again in every case.
    ClassData objectArrayClass = (ClassData) classesByType.get(HeapValueType.OBJECT_ARRAY);
    if (objectArrayClass != null && !objectArrayClass.isInstanceType()) {
      typeIndex.indexClasses(classesByType, HeapValueType.OBJECT_ARRAY);
    }
    typeIndex.indexClasses(classesByType, HeapValueType.OBJECT_ARRAY);
  }

  @Override
  protected HeapReference newReference() {
    return new GcRootReference();
  }

  @Override
  protected void finish() throws IOException {
    super.finish();
    classIndex = -1;
  }
}
