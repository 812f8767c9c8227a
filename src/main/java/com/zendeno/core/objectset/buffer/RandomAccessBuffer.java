/*
 * Provides positioned reads over a heap dump file. Subclasses supply absolute get* reads at a byte
 * offset; this base adds one shared cursor, and each read* method reads at that cursor and then
 * advances it by the value's width. create picks the implementation from the JVM data model, the
 * file length and canUseMapped. It falls back to FallbackBuffer when neither segment buffer can be
 * built. Pointer and id reads use a size of 4 or 8, which must be set with setPointerSize or
 * setIdSize before they are called.
 */
package com.zendeno.core.objectset.buffer;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.util.PositionedInput;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public abstract class RandomAccessBuffer implements CustomDataInput, PositionedInput {

  protected long position = 0;
  private final File file;
  protected long length;
  private int pointerSize;
  private final HeapReader context;

  public static RandomAccessBuffer create(File file, boolean canUseMapped, HeapReader context) throws IOException {
    // Only the exact value "64" counts as 64-bit; any other data model takes the 32-bit branches.
    boolean bit64 = System.getProperty("sun.arch.data.model").equals("64");
    // A 64-bit VM always tries a segment buffer first, while a 32-bit VM tries one only when
    // canUseMapped is true.
    if ((bit64 || canUseMapped)) {
      long length = file.length();
      try {
        // One segment needs both a 64-bit VM and a length below Integer.MAX_VALUE, so a
        // 3,000,000,000-byte file, or any file on a 32-bit VM, goes to SegmentedBuffer.
        if (length < Integer.MAX_VALUE && bit64) {
          return new SingleSegmentBuffer(file, context);
        } else {
          // The second argument evaluates to 30 on a 64-bit VM and 24 otherwise.
          return new SegmentedBuffer(file, bit64 ? 64 - 34 : 50 - 26, context);
        }
      } catch (IOException ex) {
        // fall back to the plain buffer below
        System.gc();
      }
    }
    // Reached when segment buffers are not allowed, or when their constructor threw IOException
    // and the catch ran System.gc.
    return new FallbackBuffer(file, context);
  }

  public abstract char getChar(long position);

  public abstract double getDouble(long position);

  public abstract float getFloat(long position);

  public abstract int getInt(long position);

  public abstract long getLong(long position);

  public abstract short getShort(long position);

  public abstract byte getByte(long position);

  public abstract void getBytes(long position, byte b[]);

  public abstract void getBytes(long position, byte b[], int start, int size);

  protected RandomAccessBuffer(File file, HeapReader context) {
    this.file = file;
    this.context = context;
  }


  public long getPosition() {
    return position;
  }

  public void setPosition(long pos) {
    position = pos;
  }

  public char readChar() {
    char v = getChar(position);
    position += 2;
    return v;
  }

  public double readDouble() {
    double v = getDouble(position);
    position += 8;
    return v;
  }

  public float readFloat() {
    float v = getFloat(position);
    position += 4;
    return v;
  }

  public int readInt() {
    int v = getInt(position);
    position += 4;
    return v;
  }

  public long readLong() {
    long v = getLong(position);
    position += 8;
    return v;
  }

  public short readShort() {
    short v = getShort(position);
    position += 2;
    return v;
  }

  public byte readByte() {
    // Post-increment reads the byte at the old position and leaves the cursor one byte further on.
    return getByte(position++);
  }

  public void readFully(byte[] b) {
    getBytes(position, b);
    position += b.length;
  }

  public void readFully(byte[] b, int off, int len) {
    getBytes(position, b, off, len);
    position += len;
  }

  public File getFile() {
    return file;
  }

  /**
   * Absolute read that leaves the cursor alone. pointerSize starts at 0, so until it is set this
   * returns -1, or fails the assert when assertions are enabled.
   */
  public long readPointerAt(long pos)  {
    if (pointerSize == 4) {
      return getInt(pos);
    } else if (pointerSize == 8) {
      return getLong(pos);
    } else {
      assert false;
      return -1;
    }
  }

  public long readPointer() throws IOException {
    if (pointerSize == 4) {
      return readInt();
    } else if (pointerSize == 8) {
      return readLong();
    } else {
      assert false;
      System.err.println(" ps " + pointerSize);
      return -1;
    }
  }

  public long readPointer(int pointerSize) {
    if (pointerSize == 4) {
      return readInt();
    } else if (pointerSize == 8) {
      return readLong();
    } else {
      assert false;
      return -1;
    }
  }


  /**
   * Derives the width from this buffer's length: 4 below Integer.MAX_VALUE, otherwise 8; a length
   * of 3,000,000,000 gives 8.
   */
  public int getPointerSizeForLength() {
    return length < Integer.MAX_VALUE ? 4 : 8;
  }

  /**
   * Same rule as getPointerSizeForLength, but it reads the file on disk, so it works before any buffer
   * exists.
   */
  public static int pointerSizeFor(File file) {
    return file.length() < Integer.MAX_VALUE ? 4 : 8;
  }

  public int getPointerSize() {
    return pointerSize;
  }

  public long getLength() {
    return length;
  }

  public void setPointerSize(int pointerSize) {
    this.pointerSize = pointerSize;
  }

  public boolean isTrueAt(long pos) {
    return getByte(pos) == 1;
  }

  public boolean readBoolean() {
    return readByte() == 1;
  }

  public int skipBytes(int n) throws IOException {
    // Only moves the cursor and always reports all n bytes as skipped, even past the end.
    position += n;
    return n;
  }

  public void skip(long n) throws IOException {
    position += n;
  }

  public int readUnsignedByte() throws IOException {
    int b = readByte();
    // Maps the signed byte back to 0..255; for example, -1 becomes 256 + -1 = 255.
    return (b < 0) ? 256 + b : b;
  }

  public int readUnsignedShort() throws IOException {
    int b1 = readUnsignedByte();
    int b2 = readUnsignedByte();
    // Big-endian: bytes 0x12 then 0x34 give (0x12 << 8) + 0x34 = 0x1234.
    return (b1 << 8) + b2;
  }

  public String readLine() throws IOException {
    throw new UnsupportedOperationException();
  }

  public String readUTF() throws IOException {
    // DataInputStream.readUTF reads a two-byte length through readUnsignedShort and then that many
    // bytes through readFully, so the cursor ends just past the string.
    return DataInputStream.readUTF(this);
  }

  public void delete() {
    // The hook runs before the file is removed, giving subclasses a chance to act first.
    onDelete();
    if (!file.delete()) {
      try {
        // If immediate deletion fails, removal is deferred to JVM exit, and any exception from
        // that request is swallowed.
        file.deleteOnExit();
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  @SuppressWarnings("NoopMethodInAbstractClass")
  public void onDelete() {
    // default do nothing
  }


  public boolean isAvailable() {
    return true;
  }

  public HeapReader getContext() {
    return context;
  }

  public void seek(long pos) {
    setPosition(pos);
  }

  /**
   * One id of the dump's id size (setIdSize, from the file header).
   */
  public long readId() throws IOException {
    return readPointer();
  }

  public int getIdSize() {
    return getPointerSize();
  }

  public void setIdSize(int idSize) {
    setPointerSize(idSize);
  }

  public int readIntAt(long pos) {
    return getInt(pos);
  }

  public long length() {
    return getLength();
  }


}
