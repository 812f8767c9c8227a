package com.zendeno.core.heapdump.base;

import com.zendeno.core.heapdump.DumpOptions;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.HeapReference;
import com.zendeno.core.heapdump.RecordSink;
import com.zendeno.core.heap.HeapObjectReader;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.internal.AgentConnection;

import java.io.File;
import java.io.IOException;

public abstract class AbstractHeapReader extends HeapReader {
  protected AbstractHeapReader(File heapFile, AgentConnection connection, DumpOptions sourceOptions, int columnCount, HeapObjectReader recordReaders, ConnectionSettings settings, int bufferSize, File heapDir) throws IOException {
    super(heapFile, connection, sourceOptions, columnCount, recordReaders, settings, bufferSize, heapDir);
  }

  @Override
  protected boolean readHeader() throws IOException {
    prepareRecords();

    // An empty stream means no header, and false is returned.
    stream.seek(0);
    if (stream.length() > 0) {
      setIdSize(stream.readInt());
      compressedOops = stream.readBoolean();
      compressedClassPointers = stream.readBoolean();
      // When hasFlagByte or hasAltFlag is set, that byte is skipped and the corresponding field
      // keeps its existing value.
      if (hasFlagByte) {
        stream.skipBytes(1);
      } else {
        extendedFlag = stream.readBoolean();
      }
      if (hasAltFlag) {
        stream.skipBytes(1);
      } else {
        altFlag = stream.readBoolean();
      }
      loaded = stream.readBoolean();
      rootId = stream.readId();
      setup(true);
      configure(!extendedFlag, true);
      return true;
    }
    return false;
  }

  /*
   * Record kinds (u1, the byte after each continuation flag): 1..11 are heap items, coded as
   * HeapValueType (1 class, 2 instance, 3 object array, 4..11 boolean, byte, char, short, int,
   * long, float, double arrays). GC roots are coded as ReferenceKind: INSTANCES 32, JNI_GLOBAL 33,
   * JNI_LOCAL 34, JAVA_FRAME 35, NATIVE_STACK 36, STICKY_CLASS 37, THREAD_BLOCK 38,
   * MONITOR_USED 39, THREAD_OBJECT 40, OTHER_ROOT 41 (an unknown code reads as OTHER_ROOT).
   * Edge kinds never appear in a file: INSTANCE_FIELD 1, STATIC_FIELD 2, CLASS_ARRAY_CONTENT 3,
   * CONSTANT 4, INTERFACES 5, CLASS_LOADER 6, SUPERCLASS 7, MAP_KEY 8, MAP_VALUE 9.
   */
  @Override
  public void readRecords(RecordSink recordSink, ObjectVisitor visitor) throws IOException {
    // Records start after the 9 fixed header bytes plus the variable header.
    stream.seek(9 + getHeaderSize());
    // Each record is preceded by a boolean continuation flag; false ends the loop.
    while (stream.readBoolean()) {
      int kind = stream.readUnsignedByte();
      // The kind byte is peeked and the stream rewound, since both references and records read it
      // again themselves.
      long offset = stream.getPosition() - 1;
      stream.seek(offset);
      // Kind codes at or above INSTANCES are GC-root style references; lower codes are heap item
      // records.
      if (kind >= ReferenceKind.INSTANCES.getCode()) {
        HeapReference ref = newReference();
        ref.read(this);
        recordSink.onReference(ref);
      } else {
        recordSink.onOffset(offset);
        recordSink.onRecord(readRecord(visitor), false);
      }
    }
  }
}
