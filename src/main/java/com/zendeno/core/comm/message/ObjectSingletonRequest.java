/*
 * Adds, under the given request id, an entry whose immutable list holds exactly one ObjectIdFlag.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.request.ObjectIdFlag;

import java.util.Collections;

public class ObjectSingletonRequest extends EntryListMessage
{
    public void addSingletonObject(long requestId, long id, boolean exclude)
    {
        addEntry(requestId, Collections.singletonList(new ObjectIdFlag(id, exclude)));
    }
}
