/*
 * Serves the typed reads of RandomAccessBuffer over files too large for one mapping by mapping
 * consecutive read-only segments. Each read splits the position into a segment index (the high
 * bits) and an offset inside it (the low bits). A multi-byte value uses the segment's own
 * big-endian getter when it fits inside one segment; otherwise it falls back to getBigEndian,
 * which assembles it byte by byte across the boundary.
 */
package com.zendeno.core.objectset.buffer;

import com.zendeno.core.heapdump.HeapReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Maps the heap file in segments of 2^segmentBits bytes. A value that straddles two segments is
 * assembled byte by byte.
 */
class SegmentedBuffer extends RandomAccessBuffer {

  private final int segmentBits;
  private final long segmentMask;
  private MappedByteBuffer[] segments;

  SegmentedBuffer(File file, int segmentBits, HeapReader context) throws IOException {
    super(file, context);
    this.segmentBits = segmentBits;
    // With segmentBits 30, segmentMask is 0x3FFFFFFF, so position 0x40000010 lands in segment 1 at
    // offset 0x10.
    this.segmentMask = (1L << segmentBits) - 1;
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      length = raf.length();
      FileChannel channel = raf.getChannel();
      // Rounds up: a file of 2^segmentBits + 1 bytes needs two segments, the last one only one
      // byte long.
      segments = new MappedByteBuffer[(int) ((length + segmentMask) >> segmentBits)];
      for (int i = 0; i < segments.length; i++) {
        long start = (long) i << segmentBits;
        // Only the last segment can be shorter than 2^segmentBits, and segmentFor relies on each
        // segment's limit to detect values that straddle a boundary.
        segments[i] = channel.map(FileChannel.MapMode.READ_ONLY, start, Math.min(segmentMask + 1, length - start));
      }
    }
  }

  /**
   * The segment that holds all size bytes from position, or null when they straddle a boundary.
   */
  private MappedByteBuffer segmentFor(long position, int size) {
    MappedByteBuffer segment = segments[(int) (position >> segmentBits)];
    // With 30 bits, a 4-byte int at offset 0x3FFFFFFE needs bytes up to 0x40000002, past the limit
    // of 0x40000000, so null is returned and two bytes come from each segment.
    return (position & segmentMask) + size <= segment.limit() ? segment : null;
  }

  private long getBigEndian(long position, int size) {
    long value = 0;
    for (int i = 0; i < size; i++) {
      value = (value << 8) | (getByte(position + i) & 0xff);
    }
    return value;
  }

  public char getChar(long position) {
    MappedByteBuffer segment = segmentFor(position, 2);
    return segment != null ? segment.getChar((int) (position & segmentMask)) : (char) getBigEndian(position, 2);
  }

  public double getDouble(long position) {
    return Double.longBitsToDouble(getLong(position));
  }

  public float getFloat(long position) {
    return Float.intBitsToFloat(getInt(position));
  }

  public int getInt(long position) {
    MappedByteBuffer segment = segmentFor(position, 4);
    return segment != null ? segment.getInt((int) (position & segmentMask)) : (int) getBigEndian(position, 4);
  }

  public long getLong(long position) {
    MappedByteBuffer segment = segmentFor(position, 8);
    return segment != null ? segment.getLong((int) (position & segmentMask)) : getBigEndian(position, 8);
  }

  public short getShort(long position) {
    MappedByteBuffer segment = segmentFor(position, 2);
    return segment != null ? segment.getShort((int) (position & segmentMask)) : (short) getBigEndian(position, 2);
  }

  public byte getByte(long position) {
    return segments[(int) (position >> segmentBits)].get((int) (position & segmentMask));
  }

  public void getBytes(long position, byte[] b) {
    getBytes(position, b, 0, b.length);
  }

  public void getBytes(long position, byte[] b, int start, int size) {
    // Copies in pieces that each stop at the current segment's limit, so a range spanning several
    // segments is filled in order.
    while (size > 0) {
      MappedByteBuffer segment = segments[(int) (position >> segmentBits)];
      int offset = (int) (position & segmentMask);
      int n = Math.min(size, segment.limit() - offset);
      segment.get(offset, b, start, n);
      position += n;
      start += n;
      size -= n;
    }
  }

  @Override
  public void onDelete() {
    // Releases the array of mappings; the buffer must not be read after this.
    segments = null;
  }
}
