/*
 * Each mode pairs a display label with a short code, and toString returns the code. fromCode
 * matches codes exactly, so fromCode("reference holders") gives HOLDERS, while an unknown code or
 * null throws IllegalArgumentException.
 */
package com.zendeno.core.comm.message;

public enum ReferenceMode 
{
    REFERENCED("Use Referenced Objects", "referenced objects"),
    UNREFERENCED("Use Unreferenced Objects", "unreferenced objects"),
    HOLDERS("Use Reference Holders", "reference holders"),
    ;

    private String label;
    private String code;

    private ReferenceMode(String label, String code)
    {
        this.label = label;
        this.code = code;
    }

    public String toString() 
    {
        return code;
    }

    public String getCode()
    {
        return code;
    }

    public String getLabel()
    {
        return label;
    }

    public static ReferenceMode fromCode(String currentValue)
    {
        for (ReferenceMode current : values())
        {
            if (current.getCode().equals(currentValue)) return current;
        }

        throw new IllegalArgumentException("unknown result " + currentValue);
    }
}
