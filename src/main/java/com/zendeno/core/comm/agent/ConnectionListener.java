package com.zendeno.core.comm.agent;

import com.zendeno.core.comm.event.CommEventType;

/**
 * Hears the state changes of a connection: its failures and its close.
 */
public interface ConnectionListener {

    /**
     * Only the event type is passed, so a listener shared by connections cannot tell them apart.
     */
    public void connectionStateChanged(CommEventType type);

}
