/*
 * Holds two collections under a request id for access through getters; both serialization methods
 * throw UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;
import java.util.Collection;

public class CollectionPairRequest extends BaseRequest
{
    private Collection first;
    private Collection second;

    /**
     * Both collections are stored by reference without null checks, so the getters return null or
     * reflect later changes by the caller.
     */
    public CollectionPairRequest(int requestId, Collection first, Collection second)
    {
        super(requestId);
        this.first = first;
        this.second = second;
    }


    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public Collection getSecond()
    {
        return second;
    }

    public Collection getFirst()
    {
        return first;
    }
}
