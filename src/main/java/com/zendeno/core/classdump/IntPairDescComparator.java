/*
 * Orders IntPair values by first, largest first, and ignores second.
 */
package com.zendeno.core.classdump;

import java.util.Comparator;

public class IntPairDescComparator implements Comparator {
    public int compareDescending(IntPair o1, IntPair o2) {
        return o2.first - o1.first;
    }

    public int compare(Object o1, Object o2) {
        return compareDescending((IntPair) o1, (IntPair) o2);
    }
}
