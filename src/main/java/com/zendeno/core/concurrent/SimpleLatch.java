/*
 * A CountDownLatch that adds no behaviour of its own.
 */
package com.zendeno.core.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * A count down latch.
 */
public class SimpleLatch extends CountDownLatch {

    public SimpleLatch(int count) {
        super(count);
    }
}
