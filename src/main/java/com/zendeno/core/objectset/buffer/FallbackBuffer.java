/*
 * Serves the typed reads of RandomAccessBuffer from a file that is not mapped. Every value is
 * built from getByte, which refills a 64 KiB block from the RandomAccessFile whenever the
 * requested position falls outside the cached window. Multi-byte values are assembled big-endian,
 * the same order the mapped buffers use by default.
 */
package com.zendeno.core.objectset.buffer;

import com.zendeno.core.heapdump.HeapReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Plain-file buffer for when the file cannot be mapped: reads go through a RandomAccessFile and a
 * small block cache.
 */
class FallbackBuffer extends RandomAccessBuffer {

  private static final int BLOCK_SIZE = 1 << 16;

  private final RandomAccessFile raf;
  private final byte[] block = new byte[BLOCK_SIZE];
  private long blockStart = -1;
  private int blockLength;

  FallbackBuffer(File file, HeapReader context) throws IOException {
    super(file, context);
    raf = new RandomAccessFile(file, "r");
    length = raf.length();
  }

  /**
   * Each byte is shifted in from the most significant end, so bytes 0x12 0x34 give 0x1234 for size
   * 2; masking with 0xff stops negative bytes from sign-extending.
   */
  private long getBigEndian(long position, int size) {
    long value = 0;
    for (int i = 0; i < size; i++) {
      value = (value << 8) | (getByte(position + i) & 0xff);
    }
    return value;
  }

  public char getChar(long position) {
    return (char) getBigEndian(position, 2);
  }

  public double getDouble(long position) {
    return Double.longBitsToDouble(getLong(position));
  }

  public float getFloat(long position) {
    return Float.intBitsToFloat(getInt(position));
  }

  public int getInt(long position) {
    return (int) getBigEndian(position, 4);
  }

  public long getLong(long position) {
    return getBigEndian(position, 8);
  }

  public short getShort(long position) {
    return (short) getBigEndian(position, 2);
  }

  public byte getByte(long position) {
    // The initial blockStart of -1 and blockLength of 0 make the first call always miss and load a
    // block.
    if (position < blockStart || position >= blockStart + blockLength) {
      try {
        raf.seek(position);
        // At end of file read returns -1, which is clamped to 0 so the empty block is reported as
        // out of bounds instead of being cached.
        blockLength = Math.max(raf.read(block), 0);
        blockStart = position;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      if (blockLength == 0) {
        throw new IndexOutOfBoundsException("position " + position + " beyond " + length);
      }
    }
    return block[(int) (position - blockStart)];
  }

  public void getBytes(long position, byte[] b) {
    getBytes(position, b, 0, b.length);
  }

  public void getBytes(long position, byte[] b, int start, int size) {
    for (int i = 0; i < size; i++) {
      b[start + i] = getByte(position + i);
    }
  }

  @Override
  public void onDelete() {
    // After closing, any read that misses the cached block fails with UncheckedIOException.
    try {
      raf.close();
    } catch (IOException e) {
      // ignore
    }
  }
}
