package com.zendeno.core.comm.request;

/**
 * Lists three object scopes, each with a display label, a short code and a numeric id from 1 to 3;
 * toString returns the label, and getCode fulfils CodedValue.
 */
public enum ObjectScope implements CodedValue
{
    LIVE("Live objects", "live", 1),
    GCED("Garbage collected objects", "gc", 2),
    ALL("Live and garbage collected objects", "all", 3),
    ;

    private String label;
    private String code;
    private int id;

    /**
     * Null gives LIVE, and the lookup is exact and case-sensitive, so gc gives GCED while GC
     * returns null.
     */
    public static ObjectScope fromCode(String currentValue)
    {
        if (currentValue == null) return LIVE;
        for (ObjectScope current : values())
        {
            if (current.getCode().equals(currentValue)) return current;
        }

        return null;
    }

    /**
     * Applies the same rule to labels: null gives LIVE, an exact label such as Live objects gives
     * LIVE, and anything else gives null.
     */
    public static ObjectScope fromLabel(String currentValue)
    {
        if (currentValue == null) return LIVE;
        for (ObjectScope current : values())
        {
            if (current.getLabel().equals(currentValue)) return current;
        }

        return null;
    }

    private ObjectScope(String label, String code, int id)
    {
        this.label = label;
        this.code = code;
        this.id = id;
    }

    public String getLabel()
    {
        return label;
    }

    public String getCode()
    {
        return code;
    }

    public int getId()
    {
        return id;
    }

    public String toString()
    {
        return label;
    }
}
