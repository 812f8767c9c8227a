/*
 * Defines recording types, each with a fixed numeric id, a display label returned by toString, and
 * whether it uses instrumentation. fromId resolves ids and maps id 2 onto the first type.
 */
package com.zendeno.core.comm.request;

public enum RecordingType 
{
    DYNAMIC_INSTRUMENTATION(1, "Dynamic Instrumentation", true),
    SAMPLING(3, "Sampling", false),
    JFALCON_INSTRUMENTATION(4, "JFalcon Instrumentation", true),
    ;

    private int id;
    private String label;
    private boolean usesInstrumentation;
    
    /**
     * fromId(3) returns SAMPLING, and fromId(2) returns DYNAMIC_INSTRUMENTATION, whose getId is 1,
     * so id 2 does not round-trip. Any other unmatched id throws AssertionError, an Error that
     * catch (Exception) blocks do not catch.
     */
    public static RecordingType fromId(int id)
    {
        if (id == 2) 
        {
            // id 2 is treated as dynamic instrumentation (1)
            id = DYNAMIC_INSTRUMENTATION.getId();
        }
        
        for (RecordingType current : RecordingType.values())
        {
            if (current.getId() == id) return current;
        }
        
        throw new AssertionError("no method recording type with id " + id + " found");
    }
    
    private RecordingType(int id, String label, boolean usesInstrumentation)
    {
        this.id = id;
        this.label = label;
        this.usesInstrumentation = usesInstrumentation;
    }

    public int getId()
    {
        return id;
    }

    public boolean isUsesInstrumentation()
    {
        return usesInstrumentation;
    }

    public String toString()
    {
        return label;
    }
}
