package com.zendeno.core.comm.message;

/**
 * Local request for the paths between two objects. The getters keep the names the path finder
 * calls: start and end time are the first and second object index; cached, locked and verified
 * ask for a search first to second, second to first and undirected; dirty includes weak
 * references and closed checks fields.
 */
public class CounterSnapshot extends BaseRequest
{
    private long startTime;
    private long endTime;
    private boolean cached;
    private boolean locked;
    private boolean verified;
    private boolean dirty;
    private boolean closed;

    public CounterSnapshot(int requestId, long firstId, long secondId, boolean forward, boolean backward, boolean undirected,
            boolean includeWeak, boolean checkFields)
    {
        super(requestId);
        this.startTime = firstId;
        this.endTime = secondId;
        this.cached = forward;
        this.locked = backward;
        this.verified = undirected;
        this.dirty = includeWeak;
        this.closed = checkFields;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public boolean isCached()
    {
        return cached;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isVerified()
    {
        return verified;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public boolean isClosed()
    {
        return closed;
    }
}
