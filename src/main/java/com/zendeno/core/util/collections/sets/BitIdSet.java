/*
 * Keeps ids as set bits in a BitSet, with a separate size count so size needs no bit count.
 * Iteration walks the set bits upward with nextSetBit, so ids come out in ascending order.
 */
package com.zendeno.core.util.collections.sets;

import com.zendeno.core.util.collections.LongIterator;

import java.util.BitSet;
import java.util.NoSuchElementException;

/**
 * An id set in a bit set, for non-negative ids in the int range (object indexes).
 */
public class BitIdSet implements IdSet {

    private BitSet bits = new BitSet();
    private int size;

    public boolean add(long id) {
        // An id above the int range throws ArithmeticException here, and a negative one makes
        // BitSet.get throw IndexOutOfBoundsException.
        int i = Math.toIntExact(id);
        if (bits.get(i)) {
            return false;
        }
        bits.set(i);
        size++;
        return true;
    }

    public boolean contains(long id) {
        // Checks the range first, so contains and remove answer false instead of throwing for any
        // id that add could not hold.
        return id >= 0 && id <= Integer.MAX_VALUE && bits.get((int) id);
    }

    public boolean remove(long id) {
        if (!contains(id)) {
            return false;
        }
        bits.clear((int) id);
        size--;
        return true;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public LongIterator iterator() {
        return new LongIterator() {
            private int next = bits.nextSetBit(0);

            public boolean hasNext() {
                return next >= 0;
            }

            public long next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }
                int current = next;
                // Stops at Integer.MAX_VALUE, since current + 1 would overflow to a negative
                // index.
                next = current == Integer.MAX_VALUE ? -1 : bits.nextSetBit(current + 1);
                return current;
            }
        };
    }

    public void release() {
        // Replaces the BitSet instead of clearing it, so the old bit array is dropped.
        bits = new BitSet();
        size = 0;
    }
}
