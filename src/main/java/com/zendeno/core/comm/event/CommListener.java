package com.zendeno.core.comm.event;

/**
 * Receives the events of a connection.
 */
public interface CommListener {

    /**
     * Takes one event, whose kind is a CommEventType.
     */
    public void handleEvent(AgentComEvent event);

}
