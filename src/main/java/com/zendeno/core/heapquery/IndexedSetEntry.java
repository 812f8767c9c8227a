/*
 * Holds an int index together with an IntArrayList set, both assigned by the constructor.
 */
package com.zendeno.core.heapquery;

class IndexedSetEntry {

    int index;
    com.zendeno.core.util.collections.list.IntArrayList set;

    IndexedSetEntry(int i, com.zendeno.core.util.collections.list.IntArrayList entries) {
        index = i;
        set = entries;
    }
}
