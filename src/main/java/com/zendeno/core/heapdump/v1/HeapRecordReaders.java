/*
 * Groups the first-format record readers: the base class reader, the flag-prefixed instance reader
 * and the array reader.
 */
package com.zendeno.core.heapdump.v1;

import com.zendeno.core.heap.HeapObjectReader;
import com.zendeno.core.heapdump.base.BaseClassDump;
import com.zendeno.core.heapdump.base.PrimitiveArrayDump;

public class HeapRecordReaders extends HeapObjectReader {
  public HeapRecordReaders() {
    super(new BaseClassDump(), new InstanceFieldsReader(), new PrimitiveArrayDump());
  }
}
