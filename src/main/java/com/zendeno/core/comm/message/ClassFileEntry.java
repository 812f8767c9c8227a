/*
 * Pairs an entry name with class-file bytes; the array is kept and returned by reference, without
 * copying.
 */
package com.zendeno.core.comm.message;

class ClassFileEntry
{
    private String name;
    private byte[] bytes;

    ClassFileEntry(String name, byte[] bytes)
    {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
