/*
 * Stores a mutable integer request id for message subclasses. Reading throws
 * UnsupportedOperationException and writing emits no bytes, so the id is never serialized here and
 * subclasses append all of their own fields after calling super.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class BaseRequest implements CustomSerializable
{
    private int id;

    public BaseRequest(int id)
    {
        this.id = id;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {

    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
