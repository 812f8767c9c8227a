/*
 * Event carrying either a typed payload or progress details. The first constructor sets type and
 * data. The second sets the progress stage, the current and total counts and a message, and fixes
 * the type to PROGRESS_INFO. Fields that the chosen constructor does not set stay null or zero.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.data.ProfilingData;

import java.util.EventObject;

public class AgentComEvent extends EventObject {
    private CommEventType type;
    private ProfilingData data;

    private ProgressStage progress;
    private int current;
    private int total;
    private String message;

    public AgentComEvent(Object source, CommEventType type, ProfilingData data) {
        super(source);
        this.type = type;
        this.data = data;
    }

    public AgentComEvent(Object source, ProgressStage progress, int current, int total, String message) {
        super(source);
        this.progress = progress;
        this.current = current;
        this.total = total;
        this.message = message;
        this.type = CommEventType.PROGRESS_INFO;
    }

    public CommEventType getType() {
        return type;
    }

    public ProfilingData getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public ProgressStage getProgress() {
        return progress;
    }

    public int getCurrent() {
        return current;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints the class of the data, not the data itself, and leaves it out when data is null,
        // as it is on progress events.
        return "AgentComEvent: " + type + (data == null ? "" : ", data: " + data.getClass());
    }
}
