/*
 * An ObjectId subtype, used by ClassDump for its class loader reference.
 */
package com.zendeno.core.classdump;

public class ClassId extends ObjectId
{
    public ClassId()
    {
    }

    public ClassId(Long id)
    {
        super(id);
    }
}
