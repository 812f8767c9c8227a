/*
 * Serves every typed read of RandomAccessBuffer directly from one read-only mapping of the whole
 * file, indexed by the position cast to int. Multi-byte values use the mapping's default
 * big-endian order.
 */
package com.zendeno.core.objectset.buffer;

import com.zendeno.core.heapdump.HeapReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Maps the whole heap file (shorter than 2 GiB) into one read-only buffer.
 */
class SingleSegmentBuffer extends RandomAccessBuffer {

  private MappedByteBuffer buffer;

  SingleSegmentBuffer(File file, HeapReader context) throws IOException {
    super(file, context);
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      length = raf.length();
      // A mapping stays valid after its channel and file are closed, so the try block can release
      // them immediately.
      buffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
    }
  }

  public char getChar(long position) {
    // The int cast needs every position to stay below 2^31, which is the size limit of a single
    // mapping.
    return buffer.getChar((int) position);
  }

  public double getDouble(long position) {
    return buffer.getDouble((int) position);
  }

  public float getFloat(long position) {
    return buffer.getFloat((int) position);
  }

  public int getInt(long position) {
    return buffer.getInt((int) position);
  }

  public long getLong(long position) {
    return buffer.getLong((int) position);
  }

  public short getShort(long position) {
    return buffer.getShort((int) position);
  }

  public byte getByte(long position) {
    return buffer.get((int) position);
  }

  public void getBytes(long position, byte[] b) {
    getBytes(position, b, 0, b.length);
  }

  public void getBytes(long position, byte[] b, int start, int size) {
    buffer.get((int) position, b, start, size);
  }

  @Override
  public void onDelete() {
    // Only drops the reference to the mapping; reads after this fail.
    buffer = null;
  }
}
