/*
 * Wraps a Throwable and a File, both set once in the constructor and returned unchanged by the
 * getters. The message is neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import java.io.File;

public class ErrorMessage extends ProfilingData
{
    private Throwable error;
    private File file;

    public ErrorMessage(Throwable error, File f)
    {
        this.error = error;
        this.file = f;
    }

    public Throwable getError()
    {
        return error;
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public boolean isReplayable()
    {
        return false;
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }
}
