/*
 * A set of per-thread samples taken at one timestamp. Snapshots are equal, hash and sort by
 * timestamp alone, in ascending order, so the sample list plays no part in comparisons.
 */
package com.zendeno.core.classdump;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThreadSnapshot implements Comparable {
    private long timestamp;
    private List samples = new ArrayList();

    public ThreadSnapshot(long timestamp, List samples) {
        this.timestamp = timestamp;
        // The given list replaces the initial empty one and is stored as passed.
        this.samples = samples;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public List getSamples() {
        return this.samples;
    }

    public Sample findSample(long threadId) {
        // Linear scan comparing each sample's thread id by value; returns null when none matches.
        Iterator iter = this.samples.iterator();

        while (iter.hasNext()) {
            Sample sample = (Sample) iter.next();
            if (sample.getThreadId().longValue() == threadId) {
                return sample;
            }
        }

        return null;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        ThreadSnapshot that = (ThreadSnapshot) o;

        if (this.timestamp != that.timestamp) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Folds the high and low 32 bits of the timestamp together.
        return (int) (this.timestamp ^ this.timestamp >>> 32);
    }

    public int compareTimestamp(ThreadSnapshot that) {
        // Returns the sign of the difference, e.g. 1000 against 1500 gives -1.
        if (this.timestamp - that.timestamp > 0L) {
            return 1;
        }

        if (this.timestamp - that.timestamp < 0L) {
            return -1;
        }

        return 0;
    }

    public int compareTo(Object o) {
        return compareTimestamp((ThreadSnapshot) o);
    }
}
