/*
 * Each match type has a description, returned by toString, and an explicit code from 1 to 9. The
 * codes are fixed per constant rather than taken from the ordinal, so EXPRESSION has code 7
 * although its ordinal is 6.
 */
package com.zendeno.core.comm.request;

public enum MatchType
{
    PRIMITIVE_VALUE("primitive value", 1),
    CONTAINS("contains", 2),
    STARTS_WITH("starts with", 3),
    ENDS_WITH("ends with", 4),
    EQUALS("equals", 5),
    REGEXP("matches regexp", 6),
    EXPRESSION("script expression", 7),
    NULL_REFERENCE("null reference", 8),
    NON_NULL_REFERENCE("non-null reference", 9),
    ;

    private String description;
    private int code;

    private MatchType(String description, int code)
    {
        this.description = description;
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public String toString()
    {
        return description;
    }
}
