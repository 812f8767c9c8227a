package com.zendeno.core.comm.event;

/**
 * Kinds of events of a connection. Broadcast events reach the listener of every queued command
 * as well.
 */
public enum CommEventType {

    CONNECTION_ESTABLISHED(false),

    /**
     * A lost connection ends every pending command, so it is broadcast.
     */
    CONNECTION_LOST(true),

    TIMED_OUT(false),

    UNKNOWN_HOST(false),

    NO_VALID_PORT(false),

    /**
     * Also ends every pending command, so it is broadcast.
     */
    UNRECOVERABLE_ERROR(true),

    WRONG_LIBRARY_VERSION(false),

    INVALID_LIBRARY_VERSION_ANSWER(false),

    RETRYING(false),

    DATA_AVAILABLE(false),

    COMMAND_PROCESSED(false),

    PROGRESS_INFO(false),

    /**
     * Only given to connection listeners, never fired.
     */
    CLOSED(false);

    /**
     * Only events that end every pending command are broadcast.
     */
    private boolean broadcast;

    CommEventType(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean isBroadcast() {
        return broadcast;
    }
}
