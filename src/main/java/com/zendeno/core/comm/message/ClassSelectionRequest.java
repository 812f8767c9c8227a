/*
 * Carries class selection settings, which are read through getters. Both serialization methods
 * throw UnsupportedOperationException and so replace IdRequest's id writing; the first id passed
 * to the constructor is never exposed by this class.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.comm.request.IdRequest;

import java.io.IOException;
import java.util.Set;

public class ClassSelectionRequest extends IdRequest
{
    private boolean enabled;
    private boolean inverted;
    private Set classNames;
    private int depth;
    private int limit;

    /**
     * The parameters map to differently named fields: group sets inverted, levels sets depth and
     * classesPerLevel sets limit; classNames is stored by reference.
     */
    public ClassSelectionRequest(long firstId, boolean enable, boolean group, Set classNames, int levels, int classesPerLevel)
    {
        super(firstId);
        this.enabled = enable;
        this.inverted = group;
        this.classNames = classNames;
        this.depth = levels;
        this.limit = classesPerLevel;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isInverted()
    {
        return inverted;
    }

    public Set getClassNames()
    {
        return classNames;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int getDepth()
    {
        return depth;
    }

    public int getLimit()
    {
        return limit;
    }
}
