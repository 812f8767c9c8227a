package com.zendeno.agent.util.intern;

/**
 * Returns one shared instance for equal strings while records are read.
 */
public interface Interner {

    /**
     * Callers keep the result rather than the argument, so equal strings share one instance.
     */
    String intern(String s);
}
