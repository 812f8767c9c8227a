/*
 * Reads one GC root record: a kind code byte and an object id, then either a thread id and a
 * serial number (version 36+, JNI local or Java frame roots) or one extra id.
 */
package com.zendeno.core.heapdump.v2;

import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.HeapReference;
import com.zendeno.core.objectset.buffer.RandomAccessBuffer;
import com.zendeno.core.classdump.ReferenceKind;

import java.io.IOException;

public class GcRootRecord extends HeapReference {
  @Override
  public void read(HeapReader scanner) throws IOException {
    RandomAccessBuffer stream = scanner.getStream();
    kind = ReferenceKind.fromCode(stream.readUnsignedByte());
    objectId = stream.readId();

    if (scanner.getVersion() >= 36 && (kind == ReferenceKind.JNI_LOCAL || kind == ReferenceKind.JAVA_FRAME)) {
      threadId = stream.readId();
      serialNumber = stream.readLong();
    } else {
      // The unused id must still be consumed so the stream lands on the next record's continuation
      // flag.
      stream.readId();
    }
  }
}
