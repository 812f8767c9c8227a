/*
 * Pairs a long object id with a boolean flag; instances compare by value and are written as flag
 * then id. Equality requires the same concrete class, the same id and the same flag.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class ObjectIdFlag implements CustomSerializable
{
    private long id;
    private boolean flag;

    public ObjectIdFlag(long id, boolean flag)
    {
        this.id = id;
        this.flag = flag;
    }

    public long getId()
    {
        return id;
    }

    /**
     * Changing id changes equals and hashCode, so do not call this while the object is held in a
     * hash-based collection.
     */
    public void setId(long id)
    {
        this.id = id;
    }

    public boolean isFlag()
    {
        return flag;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The wire order is flag then id, the reverse of the constructor's argument order.
     */
    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeBoolean(flag);
        out.writeId(id);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectIdFlag that = (ObjectIdFlag) o;

        if (id != that.id) return false;
        if (flag != that.flag) return false;
        
        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the long's high and low halves together, then mixes in the flag: id 5 with flag
        // true gives 5 * 31 + 1 = 156.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (flag ? 1 : 0);
        return result;
    }
}
