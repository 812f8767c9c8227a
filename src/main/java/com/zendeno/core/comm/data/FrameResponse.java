/*
 * Base class for responses that carry one Frame. Subclasses choose through hasDuration whether a
 * TracedFrame or a plain Frame is built. readCustom then fills that frame from the stream, using
 * the agent connection given at construction. Responses are streamed and replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.Frame;
import com.zendeno.core.classdump.TracedFrame;
import com.zendeno.core.comm.internal.AgentConnection;

import java.io.IOException;

public abstract class FrameResponse extends ProfilingData {

    private Frame frame;
    private AgentConnection tracker;

    protected abstract boolean hasDuration();

    protected FrameResponse(AgentConnection tracker) {
        this.tracker = tracker;
    }

    public Frame getFrame() {
        return frame;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        if (hasDuration()) {
            frame = new TracedFrame();
        }
        else {
            frame = new Frame();
        }
        // A frame object always exists after readCustom, but it is filled only when the marker
        // byte is 1; otherwise getFrame returns it unfilled.
        if (in.readByte() == 1) {
            frame.readFrom(in, tracker);
        }
    }

    public boolean isStreamed() {
        return true;
    }

    public boolean isReplayable() {
        return true;
    }
}
