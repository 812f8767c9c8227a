/*
 * Serializes one long id through writeId. Reading throws UnsupportedOperationException, and
 * ClassSelectionRequest overrides writing so that it throws as well.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class IdRequest implements CustomSerializable
{
    private long id;

    public IdRequest(long id)
    {
        this.id = id;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeId(this.id);
    }
}
