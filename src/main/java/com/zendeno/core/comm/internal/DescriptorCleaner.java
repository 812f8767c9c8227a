/*
 * Every ten seconds, drops the entries of the owner's descriptorsByName map whose weak reference
 * has been cleared, holding the owner's descriptorLock while it iterates.
 */
package com.zendeno.core.comm.internal;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Removes the names of collected descriptors from the descriptor registry of a connection.
 */
class DescriptorCleaner extends Thread
{
    private static final int INTERVAL_MILLIS = 10000;

    private final AgentConnection owner;

    DescriptorCleaner(AgentConnection owner)
    {
        super("zendeno_DescriptorCleaner");
        this.owner = owner;
        // A daemon thread does not keep the JVM alive on exit.
        setDaemon(true);
    }

    @Override
    public void run()
    {
        while (true) {
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread.
                return;
            }
            synchronized (owner.descriptorLock) {
                for (Iterator it = owner.descriptorsByName.values().iterator(); it.hasNext();) {
                    if (((WeakReference)it.next()).get() == null) {
                        it.remove();
                    }
                }
            }
        }
    }
}
