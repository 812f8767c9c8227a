package com.zendeno.core.model;

/**
 * The agent's state code for a recorded data set; only its code is known.
 */
public final class ObsoleteState
{
    private final int code;

    private ObsoleteState(int code)
    {
        this.code = code;
    }

    /**
     * Returns a new instance on every call, for any code.
     */
    public static ObsoleteState fromCode(int code)
    {
        return new ObsoleteState(code);
    }
}
