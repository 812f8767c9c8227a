package com.zendeno.core.collection;

/**
 * Something that holds storage it can give back.
 */
public interface Releasable {

    /**
     * The interface says nothing about repeated calls or use after release.
     */
    void release();
}
