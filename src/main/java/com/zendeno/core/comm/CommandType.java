/*
 * Gives every agent command a fixed int id for the wire and turns ids read back into constants;
 * the ids run from 1 to 56 without gaps, in declaration order, though fromId matches by id value
 * and not by ordinal.
 */
package com.zendeno.core.comm;

/**
 * The commands of the agent protocol with their wire ids. Id 0 is reserved: a response with
 * command id 0 carries no data. The stand-in agent uses these same ids.
 */
public enum CommandType
{
    GET_LIBRARY_VERSION(1),
    ID_SIZE(2),
    GET_STATE(3),
    DISCONNECT(4),
    INTERRUPT(5),
    KILL(6),
    GET_PROBE_DESCRIPTIONS(7),
    GET_VM_STATE(8),
    GET_PARAMETER_DATA(9),
    SET_RECORD_CPU(10),
    SET_RECORD_ALLOC(11),
    SET_RECORD_THREAD(12),
    HEAP_USAGE(13),
    TOTAL_HEAP_USAGE(14),
    THREAD_DESCRIPTIONS(15),
    HOTSPOT_TREE_UPDATE(16),
    ALLOCATION_HOTSPOT_UPDATE(17),
    INVOCATION_TREE_UPDATE(18),
    EXPAND_HOTSPOT_NODE(19),
    HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE(20),
    HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT(21),
    EXPAND_ALLOCATION_NODE(22),
    EXPAND_ALLOCATION_HOTSPOT_NODE(23),
    EXPAND_INVOCATION_NODE(24),
    HEAP_DUMP_CREATE_DATASET(25),
    HEAP_DUMP(26),
    HEAP_DUMP_DATA_ALLOCATIONS(27),
    HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS(28),
    TELEMETRY_DATA(29),
    ALLOCATION_UPDATE(30),
    MONITOR_USAGE_HISTORY(31),
    MONITOR_USAGE_CURRENT(32),
    MONITOR_USAGE_STATS(33),
    METHOD_GRAPH(34),
    PAYLOAD_HOTSPOT_UPDATE(35),
    GET_CLASSES(36),
    SAVE_SNAPSHOT(37),
    HPROF_DUMP(38),
    HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA(39),
    GET_TRACES(40),
    GET_METHOD_STATISTICS(41),
    THREAD_DUMP(42),
    GET_EXECUTION_SITES(43),
    GET_MONITOR_ID(44),
    HEAP_DUMP_DATA_TO_STRING(45),
    HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION(46),
    HEAP_DUMP_EVAL_TO_STRING(47),
    HEAP_DUMP_EVAL_PRIMITIVE(48),
    HEAP_DUMP_STRING_SCRIPT(49),
    GET_PROBE_EVENT_DATA(50),
    GET_PROBE_TELEMETRIES_DATA(51),
    JFALCON_JVMTI_RECORD(52),
    JFALCON_GET_SNAPSHOT(53),
    JFALCON_DATA_SET(54),
    JFALCON_HEAP_HISTO(55),
    JFALCON_THREAD_DUMP(56),
    /**
     * The lone semicolon after the last comma ends the constant list, so a new command can be
     * added as one more line before it; it needs an id not yet used.
     */
    ;

    private int id;

    public static CommandType fromId(int id)
    {
        // Linear search over all 56 constants; for example fromId(26) returns HEAP_DUMP. If two
        // constants shared an id, the earlier one would always win.
        for (CommandType current : CommandType.values())
        {
            if (current.getId() == id) return current;
        }
        // An id outside 1 to 56, including the reserved 0, raises AssertionError instead of
        // returning null, even with assertions disabled, so callers must pass only known ids.
        throw new AssertionError("no command type with id " + id + " found");
    }

    private CommandType(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
