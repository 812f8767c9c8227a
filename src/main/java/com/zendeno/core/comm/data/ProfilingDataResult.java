package com.zendeno.core.comm.data;

/**
 * The answer a session gives to a command: the data (may be null) and an optional callback that runs
 * after the data has been delivered.
 */
public class ProfilingDataResult
{
    private final ProfilingData data;
    private final Runnable callback;

    public ProfilingDataResult(ProfilingData data)
    {
        // With no callback, runCallback does nothing.
        this(data, null);
    }

    public ProfilingDataResult(ProfilingData data, Runnable callback)
    {
        this.data = data;
        this.callback = callback;
    }

    public ProfilingData getData()
    {
        return data;
    }

    public Runnable getCallback()
    {
        return callback;
    }

    public void runCallback()
    {
        // A null callback is skipped.
        if (callback != null) {
            callback.run();
        }
    }
}
