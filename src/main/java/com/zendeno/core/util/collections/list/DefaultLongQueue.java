/*
 * Keeps long ids in insertion order in an array that doubles when full, with index access,
 * in-place update and removal that shifts the later ids left. Only the first size slots hold ids;
 * slots past size may keep stale values, and get, set and the iterator never reach them. The
 * iterator reads values and size from the list on each call, so it sees ids added or removed while
 * it runs.
 */
package com.zendeno.core.util.collections.list;

import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.LongIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A list of long ids in a growable array.
 */
public class DefaultLongQueue implements LongList {

    private long[] values;
    private int size;

    public DefaultLongQueue() {
        this(16);
    }

    public DefaultLongQueue(int capacity) {
        // A capacity of zero or less becomes 1, so the doubling in add always grows the array (0 *
        // 2 would stay 0).
        values = new long[Math.max(capacity, 1)];
    }

    public boolean add(long id) {
        if (size == values.length) {
            // Doubles from the full length: 16 slots become 32 when the 17th id arrives.
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = id;
        // A list takes duplicates, so add always reports true.
        return true;
    }

    public long get(int index) {
        checkIndex(index);
        return values[index];
    }

    public void set(int index, long id) {
        checkIndex(index);
        values[index] = id;
    }

    public void addAll(IdCollection ids) {
        for (LongIterator it = ids.iterator(); it.hasNext();) {
            add(it.next());
        }
    }

    public long removeAt(int index) {
        checkIndex(index);
        long value = values[index];
        // Moves the size - index - 1 ids after index one slot left; removing index 1 of 4 ids
        // copies 2 of them.
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        return value;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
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
            private int next;

            public boolean hasNext() {
                return next < size;
            }

            public long next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                return values[next++];
            }
        };
    }
}
