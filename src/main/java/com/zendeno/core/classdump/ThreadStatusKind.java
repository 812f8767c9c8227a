package com.zendeno.core.classdump;

/**
 * A thread state with a code and a display label.
 */
public interface ThreadStatusKind {
    int getCode();

    String getLabel();
}
