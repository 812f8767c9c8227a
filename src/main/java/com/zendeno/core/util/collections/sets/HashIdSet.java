/*
 * Stores ids in a power-of-two array whose empty slots hold FREE, placing each id at its hash slot
 * or the first FREE slot after it. As FREE is itself a valid id, that id is kept in the
 * containsFree flag and counted in size. Lookups walk from the hash slot until they find the id or
 * hit a FREE slot, which is why remove shifts entries back over the slot it empties, and add
 * doubles the table once size passes three quarters of it.
 */
package com.zendeno.core.util.collections.sets;

import com.zendeno.core.util.collections.LongIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * An id set in an open-addressing hash table with linear probing. The value that marks a free
 * slot is kept in a flag of its own.
 */
public class HashIdSet implements IdSet {

    private static final long FREE = Long.MIN_VALUE;

    private long[] table;
    private int size;
    private boolean containsFree;

    public HashIdSet() {
        this(16);
    }

    public HashIdSet(int capacity) {
        // Picks the smallest power of two from 16 that is at least twice the capacity, capped at
        // 2^30: a capacity of 100 gives 256 slots.
        int n = 16;
        while (n < capacity * 2 && n < (1 << 30)) {
            n <<= 1;
        }
        table = newTable(n);
    }

    private static long[] newTable(int length) {
        long[] t = new long[length];
        Arrays.fill(t, FREE);
        return t;
    }

    private static int hash(long id, int mask) {
        // Multiplies by a fixed 64-bit constant to spread nearby ids, then folds the high half
        // into the low one before masking; masking is a valid modulo only because the length is a
        // power of two.
        long h = id * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32)) & mask;
    }

    private int indexOf(long id) {
        int mask = table.length - 1;
        int i = hash(id, mask);
        // The walk ends because add rehashes before the table fills, so some slot is always FREE.
        while (table[i] != FREE) {
            if (table[i] == id) {
                return i;
            }
            i = (i + 1) & mask;
        }
        return -1;
    }

    public boolean contains(long id) {
        // The FREE id never enters the table, so only the flag can answer for it.
        return id == FREE ? containsFree : indexOf(id) >= 0;
    }

    public boolean add(long id) {
        if (id == FREE) {
            if (containsFree) {
                return false;
            }
            containsFree = true;
            size++;
            return true;
        }
        int mask = table.length - 1;
        int i = hash(id, mask);
        while (table[i] != FREE) {
            if (table[i] == id) {
                return false;
            }
            i = (i + 1) & mask;
        }
        table[i] = id;
        size++;
        // size counts the flag too; a 16-slot table grows to 32 when size reaches 13, as 52 > 48.
        if (size * 4 > table.length * 3) {
            rehash(table.length * 2);
        }
        return true;
    }

    public boolean remove(long id) {
        if (id == FREE) {
            if (!containsFree) {
                return false;
            }
            containsFree = false;
            size--;
            return true;
        }
        int i = indexOf(id);
        if (i < 0) {
            return false;
        }
        // Shift the following entries of the probe run back, so no lookup stops at a gap.
        int mask = table.length - 1;
        int gap = i;
        int j = (i + 1) & mask;
        while (table[j] != FREE) {
            int home = hash(table[j], mask);
            // Compares cyclic distances: the entry at j may fill the gap only if its home slot
            // lies at or before the gap in probe order. With mask 15, gap 3 and j 5, an entry
            // whose home is 2 moves (3 >= 2), one whose home is 4 stays (1 < 2).
            if (((j - home) & mask) >= ((j - gap) & mask)) {
                table[gap] = table[j];
                gap = j;
            }
            j = (j + 1) & mask;
        }
        // The last gap left when the run ends at a FREE slot becomes free itself.
        table[gap] = FREE;
        size--;
        return true;
    }

    private void rehash(int length) {
        long[] old = table;
        table = newTable(length);
        int mask = length - 1;
        // Reinserts each id; the old table holds no duplicates, so placement needs no equality
        // check.
        for (long id : old) {
            if (id != FREE) {
                int i = hash(id, mask);
                while (table[i] != FREE) {
                    i = (i + 1) & mask;
                }
                table[i] = id;
            }
        }
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public LongIterator iterator() {
        return new LongIterator() {
            private int slot = -1;
            // Reads containsFree when the iterator is made, and returns the FREE id first, before
            // any table slot.
            private boolean freeDone = !containsFree;

            private int nextSlot() {
                int i = slot + 1;
                while (i < table.length && table[i] == FREE) {
                    i++;
                }
                return i;
            }

            public boolean hasNext() {
                // Scans ahead without moving, so each hasNext call costs a scan to the next used
                // slot.
                return !freeDone || nextSlot() < table.length;
            }

            public long next() {
                if (!freeDone) {
                    freeDone = true;
                    return FREE;
                }
                slot = nextSlot();
                if (slot >= table.length) {
                    throw new NoSuchElementException();
                }
                return table[slot];
            }
        };
    }

    public void release() {
        // Falls back to 16 slots rather than clearing the large table in place.
        table = newTable(16);
        size = 0;
        containsFree = false;
    }
}
