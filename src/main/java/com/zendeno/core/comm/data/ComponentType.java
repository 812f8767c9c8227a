/*
 * Enumerates component kinds, each with a fixed numeric id and two flags, client visibility and
 * EJB basis, set once in the constructor and read back through getters. The ids are not
 * contiguous: 13 to 49 and 51 to 79 have no constant.
 */
package com.zendeno.core.comm.data;

/**
 * These are the component types associated with J2EE and RMI.
 */
public enum ComponentType {
    NONE(0, false, false),

    SERVLET(1, false, false),

    JSP(2, true, false),

    EJB_OBJECT(3, true, true),

    EJB_HOME(4, true, true),

    FILTER(5, false, false),

    EJB_STATEFUL(6, false, true),

    EJB_STATELESS(7, false, true),

    EJB_MESSAGE_DRIVEN(8, false, true),

    EJB_ENTITY(9, false, true),

    RMI_REMOTE(10, true, false),

    RMI_IMPL(11, false, false),

    WEB_SERVICE(12, true, false),

    // SPECIAL ONES

    PAYLOAD_CLASS(50, false, false),

    CUMULATION_CLASS(80, false, false);

    private int id;
    private boolean clientVisible;
    private boolean ejbBased;

    /**
     * Searches values() in order, so fromId(4) returns EJB_HOME. An id with no constant, such as
     * 13, throws AssertionError instead of returning null.
     */
    public static ComponentType fromId(int id) {
        for (ComponentType componentType : values()) {
            if (componentType.getId() == id) {
                return componentType;
            }
        }
        throw new AssertionError("no component type with id " + id + " found");
    }

    ComponentType(int id, boolean clientVisible, boolean ejbBased) {
        this.id = id;
        this.clientVisible = clientVisible;
        this.ejbBased = ejbBased;
    }

    public int getId() {
        return id;
    }

    public boolean isClientVisible() {
        return clientVisible;
    }

    public boolean isEjbBased() {
        return ejbBased;
    }
}
