package com.zendeno.core.comm.message;

/**
 * Count and total size of the references to one class.
 */
class ReferenceTally
{
    long totalSize;
    int count;

    /**
     * Each call counts one reference and adds its size to the total.
     */
    void add(long size)
    {
        totalSize += size;
        count++;
    }
}
