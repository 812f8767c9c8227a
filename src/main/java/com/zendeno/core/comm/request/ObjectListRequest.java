/*
 * Sends a list of tagged ids with a session id and combined flags. The output is the session int,
 * the flags int, the item count as a short, then each item's own serialization; reading is
 * unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.classdump.TaggedId;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ObjectListRequest implements CustomSerializable
{
    private List items;
    private int sessionId;
    private int flags;

    private static final int DEFAULT_VALUE = 12345;

    public ObjectListRequest(List items, int combinedFlags, int sessionId)
    {
        this.items = items;

        // A zero session id is replaced by the constant, so 0 never reaches the wire.
        if (sessionId == 0)
            sessionId = DEFAULT_VALUE;

        this.sessionId = sessionId;
        flags = combinedFlags;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeInt(sessionId);
        out.writeInt(flags);
        out.writeShort(items.size());

        for (Iterator iterator = items.iterator(); iterator.hasNext(); )
        {
            // Each element must be a TaggedId, or the cast throws ClassCastException.
            TaggedId id = (TaggedId) iterator.next();
            id.writeCustom(out, protocolVersion);
        }

    }
}
