/*
 * Serializes a name and then a boolean, as a UTF string followed by a boolean; the constructor's
 * flag parameter sets enabled. Reading throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class NamedFlagRequest implements CustomSerializable
{
    private String name;
    private boolean enabled;

    public NamedFlagRequest(String name, boolean flag)
    {
        this.name = name;
        this.enabled = flag;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeUTF(name);
        out.writeBoolean(enabled);
    }
}
