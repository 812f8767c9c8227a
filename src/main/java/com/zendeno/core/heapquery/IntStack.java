/*
 * A growable stack of primitive ints backed by an array, where top counts the slots in use from
 * index 0.
 */
package com.zendeno.core.heapquery;

public class IntStack {

    private int data[];
    private int top;

    public IntStack()
    {
        this(16);
    }

    public IntStack(int i)
    {
        data = new int[i];
    }

    /**
     * Callers must check isEmpty first; on an empty stack the index -1 throws
     * ArrayIndexOutOfBoundsException, and peek has the same precondition.
     */
    public final int pop()
    {
        return data[--top];
    }

    public final void push(int i)
    {
        // A full array is doubled and copied before the write, e.g. capacity 16 grows to 32 on the
        // 17th push.
        if(top == data.length)
        {
            int oldData[] = data;
            data = new int[data.length << 1];
            System.arraycopy(oldData, 0, data, 0, oldData.length);
        }
        data[top++] = i;
    }

    public final int peek()
    {
        return data[top - 1];
    }

    public final int size()
    {
        return top;
    }

    public final boolean isEmpty()
    {
        return top == 0;
    }

    public final int capacity()
    {
        return data.length;
    }
}
