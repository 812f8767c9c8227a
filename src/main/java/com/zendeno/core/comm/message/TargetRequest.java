/*
 * Holds a count, a reference target and an enabled flag under a request id. Both serialization
 * methods throw UnsupportedOperationException, so these values are available only through the
 * getters; the enable parameter sets enabled.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.ReferenceTarget;

import java.io.IOException;

public class TargetRequest extends BaseRequest
{
    private int count;
    private ReferenceTarget target;
    private boolean enabled;

    public TargetRequest(int id, int count, ReferenceTarget target, boolean enable)
    {
        super(id);
        this.count = count;
        this.target = target;
        this.enabled = enable;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public ReferenceTarget getTarget()
    {
        return target;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
