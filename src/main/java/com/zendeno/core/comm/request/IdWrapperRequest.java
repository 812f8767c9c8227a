/*
 * Writes a single int taken from its IdSource. The id is fetched when writeCustom runs rather than
 * at construction, so the source's state at write time decides the value. Reading is unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class IdWrapperRequest implements CustomSerializable
{
    private IdSource source;

    public IdWrapperRequest(IdSource source)
    {
        this.source = source;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeInt(source.getId());
    }
}
