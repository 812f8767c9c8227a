/*
 * Groups the second-format readers: the versioned class reader, the sparse instance reader and the
 * list-based array reader.
 */
package com.zendeno.core.heapdump.v2;

import com.zendeno.core.heap.HeapObjectReader;

public class ThreadRecordReaders extends HeapObjectReader {
  public ThreadRecordReaders() {
    super(new VersionedClassDump(), new ObjectFieldsReader(), new ObjectArrayDump());
  }
}
