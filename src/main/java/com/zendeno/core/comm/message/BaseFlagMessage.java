package com.zendeno.core.comm.message;

/**
 * Local request about one object set; deep also takes what the set's objects hold.
 */
public class BaseFlagMessage extends BaseRequest
{
    private boolean deep;

    public BaseFlagMessage(int setId, boolean deep)
    {
        super(setId);
        // When false, only the set's own objects count.
        this.deep = deep;
    }

    public boolean isDeep()
    {
        return deep;
    }
}
