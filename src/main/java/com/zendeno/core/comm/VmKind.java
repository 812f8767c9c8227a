package com.zendeno.core.comm;

/**
 * The kind of VM the agent runs in, as coded in its GET_VM_STATE answer. Unknown codes map to
 * UNKNOWN.
 */
public enum VmKind
{
    /**
     * Only UNKNOWN exists, so fromCode returns it for every code.
     */
    UNKNOWN(0),
    ;

    private int code;

    public static VmKind fromCode(int code)
    {
        for (VmKind current : VmKind.values())
        {
            if (current.code == code) return current;
        }
        return UNKNOWN;
    }

    private VmKind(int code)
    {
        this.code = code;
    }
}
