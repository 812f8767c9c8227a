package com.zendeno.core.comm.message;

/**
 * Local request for the paths between two objects: the first and second object index; forward,
 * backward and undirected ask for a search first to second, second to first and undirected;
 * includeWeak includes weak references and checkFields checks fields.
 */
public class CounterSnapshot extends BaseRequest
{
    private long firstId;
    private long secondId;
    private boolean forward;
    private boolean backward;
    private boolean undirected;
    private boolean includeWeak;
    private boolean checkFields;

    /**
     * All values are kept as given: any number of the direction flags may be set, and nothing
     * checks the two ids.
     */
    public CounterSnapshot(int requestId, long firstId, long secondId, boolean forward, boolean backward, boolean undirected,
            boolean includeWeak, boolean checkFields)
    {
        super(requestId);
        this.firstId = firstId;
        this.secondId = secondId;
        this.forward = forward;
        this.backward = backward;
        this.undirected = undirected;
        this.includeWeak = includeWeak;
        this.checkFields = checkFields;
    }

    public long getFirstId()
    {
        return firstId;
    }

    public long getSecondId()
    {
        return secondId;
    }

    /**
     * forward, backward and undirected are separate flags, so a reader must test each one rather
     * than expect exactly one.
     */
    public boolean isForward()
    {
        return forward;
    }

    public boolean isBackward()
    {
        return backward;
    }

    public boolean isUndirected()
    {
        return undirected;
    }

    public boolean isIncludeWeak()
    {
        return includeWeak;
    }

    public boolean isCheckFields()
    {
        return checkFields;
    }
}
