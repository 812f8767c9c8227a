package com.zendeno.core.classdump;

/**
 * The state of one thread in a thread snapshot.
 */
public class Sample {
    private final Long threadId;
    private final ThreadStatus status;

    /**
     * Neither argument is checked, so the thread id may be null.
     */
    public Sample(Long threadId, ThreadStatus status) {
        this.threadId = threadId;
        this.status = status;
    }

    public Long getThreadId() {
        return threadId;
    }
}
