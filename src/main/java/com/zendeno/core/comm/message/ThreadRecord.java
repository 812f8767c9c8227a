package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.comm.request.MatchType;

import java.io.IOException;

/**
 * Matches the string value (toString) of objects in the live VM.
 * Layout: the entries, then {@code int matchTypeCode, boolean negated, UTF value}.
 */
public class ThreadRecord extends EntryListMessage
{
    private final String value;
    private final MatchType type;
    private final boolean negated;

    /**
     * type must be non-null, since writeCustom calls type.getCode().
     */
    public ThreadRecord(String value, MatchType type, boolean negated)
    {
        this.value = value;
        this.type = type;
        this.negated = negated;
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        // The entries go first, then this class's fields, matching the layout in the class
        // comment.
        super.writeCustom(out, protocolVersion);
        out.writeInt(type.getCode());
        out.writeBoolean(negated);
        out.writeUTF(value);
    }
}
