/*
 * Holds int values in an array that doubles when full, with checked index access, removal that
 * shifts later values left and an iterator that reads the live array and size. addAll copies
 * another list's filled block in one arraycopy after growing at most once.
 */
package com.zendeno.core.util.collections.list;

import com.zendeno.core.util.collection.IntIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A list of int values in a growable array.
 */
public class IntArrayList implements IntList {

    private int[] values;
    private int size;

    public IntArrayList() {
        this(10);
    }

    public IntArrayList(int capacity) {
        // At least one slot, so doubling a full array always grows it.
        values = new int[Math.max(capacity, 1)];
    }

    public void add(int value) {
        if (size == values.length) {
            // Doubles from the full length: 10 slots become 20 on the 11th value.
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public void addAll(IntArrayList other) {
        if (size + other.size > values.length) {
            // Grows once to whichever is larger, the exact need or double the current size: with
            // 10 of 10 slots used, adding 3 gives 20 slots, adding 15 gives 25.
            values = Arrays.copyOf(values, Math.max(size + other.size, size * 2));
        }
        // Copies only the first other.size slots of the other list, so its stale tail stays
        // behind.
        System.arraycopy(other.values, 0, values, size, other.size);
        size += other.size;
    }

    public int get(int index) {
        checkIndex(index);
        return values[index];
    }

    public int removeAt(int index) {
        checkIndex(index);
        int value = values[index];
        // Moves the size - index - 1 values after index one slot left, over the removed one.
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

    public IntIterator iterator() {
        return new IntIterator() {
            private int next;

            public boolean hasNext() {
                return next < size;
            }

            public int next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                return values[next++];
            }
        };
    }
}
