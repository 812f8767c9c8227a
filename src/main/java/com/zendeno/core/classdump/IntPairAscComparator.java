/*
 * Orders IntPair values by first, smallest first, and ignores second.
 */
package com.zendeno.core.classdump;

import java.util.Comparator;

public class IntPairAscComparator implements Comparator {
    public int compareAscending(IntPair o1, IntPair o2) {
        return o1.first - o2.first;
    }

    public int compare(Object o1, Object o2) {
        return compareAscending((IntPair) o1, (IntPair) o2);
    }
}
