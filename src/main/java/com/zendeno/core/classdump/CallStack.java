package com.zendeno.core.classdump;

import java.util.List;

/**
 * The frames (TaggedId method id and line, outermost first) of one thread.
 */
public class CallStack {
    private final Long threadId;
    private final List frames;

    public CallStack(Long threadId, List frames) {
        // Keeps the given list, not a copy, so later changes to it show here.
        this.threadId = threadId;
        this.frames = frames;
    }

    public Long getThreadId() {
        return threadId;
    }

    public List getFrames() {
        return frames;
    }
}
