/*
 * A long held in a public field, changeable through any shared reference.
 */
package com.zendeno.core.heapquery;

public class MutableLong {

    public long value;

    public MutableLong(long l) 
    {
        value = l;
    }
}
