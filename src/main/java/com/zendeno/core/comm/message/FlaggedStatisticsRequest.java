/*
 * Appends one boolean after the aggregated statistics payload, so it follows the limit on the
 * wire; setSources is still required first.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class FlaggedStatisticsRequest extends AggregatedStatisticsRequest
{
    private boolean flag;

    public FlaggedStatisticsRequest(int requestId, int limit, boolean flag)
    {
        super(requestId, limit);
        this.flag = flag;
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        super.writeCustom(out, protocolVersion);
        out.writeBoolean(flag);
    }
}
