/*
 * Lists two ways of showing filtered classes, each with a display label and a lookup key; toString
 * returns the label, including its trailing space.
 */
package com.zendeno.core.comm.request;

public enum ClassFilterMode
{
    FILTERED_CLASSES_SEPARATELY("Show separately ", "separately"),
    ADD_FILTERED_CLASSES_TO_CALLING_CLASS("Add to calling class ", "addtocalling"),
    ;

    private String label;
    private String key;

    /**
     * A null key defaults to FILTERED_CLASSES_SEPARATELY, and a key that matches nothing returns
     * null, so callers must handle null.
     */
    public static ClassFilterMode fromKey(String currentValue)
    {
        if (currentValue == null) return FILTERED_CLASSES_SEPARATELY;
        for (ClassFilterMode current : values())
        {
            if (current.getKey().equals(currentValue)) return current;
        }

        return null;
    }

    /**
     * Only the stored label is trimmed before the case-insensitive compare: "show separately"
     * matches, but input with surrounding spaces does not. Null gives the default mode and no
     * match gives null.
     */
    public static ClassFilterMode fromLabelIgnoreCase(String currentValue)
    {
        if (currentValue == null) return FILTERED_CLASSES_SEPARATELY;
        for (ClassFilterMode current : values())
        {
            if (current.getLabel().trim().equalsIgnoreCase(currentValue)) return current;
        }

        return null;
    }

    private ClassFilterMode(String label, String key)
    {
        this.label = label;
        this.key = key;
    }

    public String getLabel()
    {
        return label;
    }

    public String getKey()
    {
        return key;
    }

    public String toString()
    {
        return label;
    }
}
