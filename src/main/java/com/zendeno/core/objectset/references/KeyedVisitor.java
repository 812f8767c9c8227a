package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.ReferenceKey;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;

/**
 * Receives one (locator key, referenced index) pair per outgoing slot of a visited object. A null
 * value stands for every element of an object array.
 */
abstract class KeyedVisitor {

  protected final HeapReader heap;
  private final ReferenceKey builder = new ReferenceKey();

  KeyedVisitor(HeapReader heap) {
    this.heap = heap;
  }

  public abstract void accept(ReferenceKey key, Long value) throws IOException;

  /**
   * Scratch key of this visitor, used to resolve keys in deep mode.
   */
  protected ReferenceKey getBuilder() {
    // Returns the same instance on every call.
    return builder;
  }

  /**
   * The referenced indexes of one accepted pair: the value itself, or for a null value the
   * non-null elements of the holder's object array.
   */
  static long[] targetsOf(ReferenceKey key, Long value) {
    if (value != null) {
      // A value of -1 yields no target.
      return value != -1 ? new long[]{value} : new long[0];
    }
    // When there is no holder, a null value yields no targets.
    java.util.List elements = key.getHolder() != null ? key.getHolder().getReferences() : java.util.Collections.emptyList();
    long[] targets = new long[elements.size()];
    int n = 0;
    for (Object e : elements) {
      // Skips non-numeric and -1 elements, and the result is trimmed to the targets kept.
      if (e instanceof Number && ((Number) e).longValue() != -1) {
        targets[n++] = ((Number) e).longValue();
      }
    }
    return java.util.Arrays.copyOf(targets, n);
  }
}
