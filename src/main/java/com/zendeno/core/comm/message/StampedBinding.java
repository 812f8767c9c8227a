package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.classdump.HeapItemDump;

import java.io.IOException;

/**
 * Asks the live VM for the primitive values of one heap-dump item (HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA).
 * Layout: {@code id vmObjectId, int heapValueTypeCode}.
 */
public class StampedBinding implements CustomSerializable
{
    private final HeapItemDump item;
    private final long vmObjectId;

    public StampedBinding(HeapItemDump item, long vmObjectId)
    {
        this.item = item;
        this.vmObjectId = vmObjectId;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        // This request is only written, so reading always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Only the VM object id and the item's value type code are sent; nothing else of the item goes
     * out.
     */
    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeId(vmObjectId);
        out.writeInt(item.getType().getCode());
    }
}
